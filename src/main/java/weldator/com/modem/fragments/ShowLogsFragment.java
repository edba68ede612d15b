/*
 * Shows the stored SMS log records in a RecyclerView and lets the user narrow them by number,
 * report or date, or delete them all. Database reads and the delete run on the RxJava io
 * scheduler, and their results come back on the main thread into smsLogsList. notifyAdapter then
 * rebuilds the adapter, the empty-state text, the count and the clear-filter card. Number and
 * report filters replace smsLogsList with a new DAO query, while the date filter works in memory
 * on a copy. The filter card opens a context menu whose item titles choose the action, and
 * clear-filter reloads the full list.
 */
package weldator.com.modem.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.MaybeObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import weldator.com.ApplicationClass;
import weldator.com.R;
import weldator.com.advancesmsapp.controllers.fragments.BaseFragment;
import weldator.com.modem.adapters.LogViewAdapter;
import weldator.com.modem.database.SmsLogs;

public class ShowLogsFragment extends BaseFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    private Activity activity;
    private RecyclerView logsView;
    private View view;
    private TextView totalLogs, noLogs;
    private Button close;
    private FragmentManager fm;
    /**
     * Set true by every filter and false only by a full reload; the notify methods read it to show
     * or hide the clear-filter card.
     */
    private boolean listFiltered = false;
    /**
     * The list the main adapter shows, replaced by each DAO result rather than updated in place,
     * so a date filter applied later narrows whatever this list holds at that moment.
     */
    private List<SmsLogs> smsLogsList = new ArrayList<>();
    /**
     * Scratch list for the date filter, refilled from smsLogsList on each date pick, so picking a
     * second date does not filter the first date's result.
     */
    private List<SmsLogs> smsLogsListCopy = new ArrayList<>();
    private CardView clearFilter, filter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_show_logs, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        this.view = view;
        findIDs();
        initListeners();
        // Kept for the close button, which pops the back stack.
        fm = getFragmentManager();
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        // Reverse layout draws the list backwards, so the last element of smsLogsList appears at
        // the top of the screen.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        logsView.setLayoutManager(layoutManager);
        // Must come after findIDs, because the load callback writes to the views found there.
        getLogsFromDb();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Needed for the options-menu callbacks to run at all; onPrepareOptionsMenu then clears
        // the inflated menu before it is shown.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    private void findIDs() {
        logsView = view.findViewById(R.id.logs_list);
        noLogs = view.findViewById(R.id.no_logs);
        close = view.findViewById(R.id.btnClose);
        filter = view.findViewById(R.id.filter);
        clearFilter = view.findViewById(R.id.clear_filter);
        totalLogs = view.findViewById(R.id.total_logs);
    }

    private void initListeners() {
        // Lets a long-press on the filter card open the context menu; onClick opens the same menu
        // on a plain tap.
        registerForContextMenu(filter);
        close.setOnClickListener(this);
        filter.setOnClickListener(this);
        clearFilter.setOnClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        activity.getMenuInflater().inflate(R.menu.log, menu);
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the filter card gets menu entries; any other registered view would get an empty
        // menu.
        if (v.getId() == R.id.filter) {
            filterMenu(menu);
        }
    }

    /**
     * The titles added here are matched as exact strings in onContextItemSelected, so renaming one
     * here without changing the switch makes that item do nothing.
     */
    private void filterMenu(ContextMenu menu) {
        menu.setHeaderTitle("Filter");
        menu.add("Filter By Number");
        menu.add("Filter By Date");
        menu.add("Filter By Report");
        menu.add("Clear Logs");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Dispatches by title text; a title with no case just falls through to the superclass
        // call.
        switch (item.getTitle().toString()) {
            case "Filter By Number":
                numberDialog();
                break;
            case "Filter By Date":
                dateDialog();
                break;
            case "Filter By Report":
                reportDialog();
                break;
            case "Clear Logs":
                clearLogs();
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void numberDialog() {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        View dialogView = View.inflate(activity, R.layout.number_filter_diolog, null);
        EditText number = dialogView.findViewById(R.id.number_filter);
        dialog.setView(dialogView);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Filter", (dialogInterface, i) -> {
            String num = number.getText().toString();
            // Empty input shows a snackbar and runs no query; the text is otherwise passed as
            // typed.
            if (!num.isEmpty()) {
                filterByNumber(num);
            } else {
                Snackbar.make(view, "Input Number", Snackbar.LENGTH_SHORT).show();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog1, which) -> dialog.dismiss());
        dialog.show();

    }

    private void reportDialog() {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        View dialogView = View.inflate(activity, R.layout.report_filter_diolog, null);
        Spinner report = dialogView.findViewById(R.id.report_filter);
        dialog.setView(dialogView);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Filter", (dialogInterface, i) -> {
            // Whatever text the spinner currently shows is used as the report value.
            filterByReport(report.getSelectedItem().toString());
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog1, which) -> dialog.dismiss());
        dialog.show();
    }

    private void filterByReport(String report) {
        // The text gets a leading "%" before being passed to the DAO, so "Sent" is sent as
        // "%Sent".
        ApplicationClass.database.getSmsLogsDao().getAllByReport("%" + report)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MaybeObserver<List<SmsLogs>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(List<SmsLogs> smsLogsList) {
                        // The qualified name is needed because the callback parameter has the same
                        // name as the field.
                        ShowLogsFragment.this.smsLogsList = smsLogsList;
                        // The filter card is only ever made visible here, never hidden, even when
                        // the result is empty.
                        if (ShowLogsFragment.this.smsLogsList.size() > 0) {
                            filter.setVisibility(View.VISIBLE);
                        }
                        listFiltered = true;
                        notifyAdapter();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.getLocalizedMessage();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void dateDialog() {
        // The picker opens on today's date.
        Calendar now = Calendar.getInstance();
        DatePickerDialog dpd = new DatePickerDialog(activity,
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.show();
        // The positive button is looked up only after show(), since an AlertDialog creates its
        // buttons when shown.
        dpd.getButton(DatePickerDialog.BUTTON_POSITIVE).setText("Filter");
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // DatePicker months are zero-based, the same as Calendar's, so the value passes through
        // unchanged; the time part is midnight, which does not matter because only the day is
        // compared.
        Calendar c = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        filterByDate(c.getTimeInMillis());
    }

    /**
     * Keeps entries whose time formats to the same day, short month and two-digit year string as
     * the picked date, so a log from late evening still matches a pick of that day.
     */
    private void filterByDate(Long dateL) {
        smsLogsListCopy.clear();
        smsLogsListCopy.addAll(smsLogsList);
        SimpleDateFormat format = new SimpleDateFormat("dd/MMM/yy", Locale.getDefault());
        // Walks backwards so that remove(i) shifts only entries already checked.
        for (int i = smsLogsListCopy.size() - 1; i >= 0; i--) {
            // The formatter accepts both a Date and a Number, so the Long picked date and the
            // log's time can be formatted the same way.
            if (!format.format(smsLogsListCopy.get(i).getTime()).equalsIgnoreCase(format.format(dateL))) {
                smsLogsListCopy.remove(i);
            }
        }
        listFiltered = true;
        notifyDateAdapter();
    }

    /**
     * Shows the date-filtered copy with the same view rules as notifyAdapter, leaving smsLogsList
     * as it was.
     */
    private void notifyDateAdapter() {
        LogViewAdapter adapter = new LogViewAdapter(activity, smsLogsListCopy);
        logsView.setAdapter(adapter);
        if (smsLogsListCopy.size() > 0) {
            noLogs.setVisibility(View.GONE);
            logsView.setVisibility(View.VISIBLE);
        } else {
            noLogs.setVisibility(View.VISIBLE);
            logsView.setVisibility(View.GONE);
        }
        totalLogs.setText("Total Logs : " + smsLogsListCopy.size());
        if (listFiltered) {
            clearFilter.setVisibility(View.VISIBLE);
        } else {
            clearFilter.setVisibility(View.GONE);
        }
    }

    private void clearLogs() {
        // subscribeOn moves deleteAll to the io thread wherever it sits in the chain, and
        // observeOn brings onComplete back to the main thread.
        Completable.fromAction(() -> ApplicationClass.database.getSmsLogsDao().deleteAll())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onComplete() {
                        toast("Logs Cleared");
                        // Reloading shows the now-empty list and resets the filtered flag, hiding
                        // the clear-filter card.
                        getLogsFromDb();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    private void filterByNumber(String number) {
        // Same flow as filterByReport, with the number text prefixed by "%" the same way.
        ApplicationClass.database.getSmsLogsDao().getAllByNumber("%" + number)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MaybeObserver<List<SmsLogs>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(List<SmsLogs> smsLogsList) {
                        ShowLogsFragment.this.smsLogsList = smsLogsList;
                        if (ShowLogsFragment.this.smsLogsList.size() > 0) {
                            filter.setVisibility(View.VISIBLE);
                        }
                        listFiltered = true;
                        notifyAdapter();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.getLocalizedMessage();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Loads every log, replacing any filtered list, and clears listFiltered.
     */
    private void getLogsFromDb() {
        ApplicationClass.database.getSmsLogsDao().getAll().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new MaybeObserver<List<SmsLogs>>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(List<SmsLogs> sms) {
                smsLogsList = sms;
                // As in the filters, an empty result leaves the filter card's visibility
                // unchanged.
                if (smsLogsList.size() > 0) {
                    filter.setVisibility(View.VISIBLE);
                }
                listFiltered = false;
                notifyAdapter();
            }

            @Override
            public void onError(Throwable e) {
                e.getLocalizedMessage();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Builds a new adapter on every call instead of updating the old one. An empty list swaps the
     * RecyclerView for the no-logs text, and the count shows the current list size.
     */
    private void notifyAdapter() {
        LogViewAdapter adapter = new LogViewAdapter(activity, smsLogsList);
        logsView.setAdapter(adapter);
        if (smsLogsList.size() > 0) {
            noLogs.setVisibility(View.GONE);
            logsView.setVisibility(View.VISIBLE);
        } else {
            noLogs.setVisibility(View.VISIBLE);
            logsView.setVisibility(View.GONE);
        }
        totalLogs.setText("Total Logs : " + smsLogsList.size());
        if (listFiltered) {
            clearFilter.setVisibility(View.VISIBLE);
        } else {
            clearFilter.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.filter:
                activity.openContextMenu(filter);
                break;

            case R.id.clear_filter:
                // Reloading from the database also undoes a date filter, because the adapter is
                // rebuilt from smsLogsList rather than the copy.
                getLogsFromDb();
                break;
            case R.id.btnClose:
                // Returns to the previous entry on this fragment manager's back stack.
                fm.popBackStack();
                break;

        }
    }
}
