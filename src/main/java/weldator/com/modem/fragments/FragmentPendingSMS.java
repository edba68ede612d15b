/*
 * Shows stored SMS records in a list, with a spinner that filters them by status, context menus to
 * view, send or remove one record or all of them, and export of the visible rows to CSV. Records
 * are loaded once into smsDataListCopy, which holds them all, and into smsDataList, which is the
 * list the adapter displays. Each filter change refills smsDataList from the copy. Sending goes
 * through the inherited sendUtil, whose progress callback refreshes the list. Deletion asks for
 * confirmation, deletes on an io thread, and then SmsDeleteObserver removes the records from both
 * lists.
 */
package weldator.com.modem.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.opencsv.CSVWriter;

import io.reactivex.Completable;
import io.reactivex.MaybeObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import weldator.com.ApplicationClass;
import weldator.com.R;
import weldator.com.advancesmsapp.controllers.fragments.BaseFragment;
import weldator.com.advancesmsapp.modal.SmsProvider;
import weldator.com.modem.adapters.PendingSmsAdapter;
import weldator.com.modem.database.SmsData;
import weldator.com.sender.SendSmsUtils;

public class FragmentPendingSMS extends BaseFragment {
    private RecyclerView pendingRecycler;
    private TextView noSms, exportCSV,totalSms;
    private FloatingActionButton pendingOptions;
    private Activity activity;
    private PendingSmsAdapter adapter;
    private Spinner smsViews;
    /**
     * Menu items are created with these titles, and onContextItemSelected switches on the title.
     * Each string is therefore both the label and the key.
     */
    private final String SEND_ALL = "Send all";
    private final String REMOVE_ALL = "Remove all";
    private final String REMOVE = "Remove";
    private final String SEND = "Send";
    private final String VIEW = "View";
    /**
     * The adapter holds this same list object, so it is changed in place and never reassigned.
     */
    final List<SmsData> smsDataList = new ArrayList<>();
    final List<SmsData> smsDataListCopy = new ArrayList<>();
    /**
     * Position of the last tapped row, or -1 until a row is tapped. View, Send and Remove read
     * this value.
     */
    private int pos = -1;
    private final PendingSmsAdapter.SMSClick smsClick = new PendingSmsAdapter.SMSClick() {
        @Override
        public void onSMSClick(int pos) {
            // The position is stored before the menu opens, because the single-item actions read
            // it when an item is chosen.
            FragmentPendingSMS.this.pos = pos;
            pendingRecycler.showContextMenu();
        }
    };
    private SendSmsUtils.SMSUpdateInterface smsCallBack = new SendSmsUtils.SMSUpdateInterface() {
        @Override
        public void onInsert(Uri uri) {

        }

        @Override
        public void updateUI(int processed, int total) {
            // Only progress updates react, by refreshing the count and the list. The other
            // callbacks do nothing.
            notifyAdapter();
        }

        @Override
        public void updateDb(int resultCode) {

        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears every item, so this screen shows no options menu.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pending_sms, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored for initViews. The call order matters: views first, then the adapter, then
        // loading data, because loading calls notifyAdapter, which needs both.
        this.view = view;
        this.activity = getActivity();
        sendUtil.setUpdater(smsCallBack);
        initViews();
        initRecycler();
        getSmsDataFromDb();
        initListeners();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int id = v.getId();
        // The view the menu was opened on selects the menu: the button gets the all-items menu,
        // and the list gets the single-item menu.
        switch (id) {
            case R.id.pendingOptions:
                menuAll(menu);
                break;
            case R.id.sms_pending_recycler:
                menuSingle(menu);
                break;
        }
    }

    private void initListeners() {
        registerForContextMenu(pendingOptions);
        registerForContextMenu(pendingRecycler);
        pendingOptions.setOnClickListener(viewClick);
        exportCSV.setOnClickListener(viewClick);
        smsViews.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Refilled from the full copy. Position 0 keeps all records, 1 keeps "Sent", 2
                // keeps "Failed" and 3 keeps "Pending". For example, if the copy holds 2 Sent and
                // 1 Failed, position 2 shows 1 row.
                smsDataList.clear();
                switch (position) {
                    case 0:
                        smsDataList.addAll(smsDataListCopy);
                        break;
                    case 1:
                        for (SmsData sms : smsDataListCopy) {
                            if (sms.getStatus().equals("Sent"))
                                smsDataList.add(sms);
                        }
                        break;
                    case 2:
                        for (SmsData sms : smsDataListCopy) {
                            if (sms.getStatus().equals("Failed"))
                                smsDataList.add(sms);
                        }
                        break;
                    case 3:
                        for (SmsData sms : smsDataListCopy) {
                            if (sms.getStatus().equals("Pending"))
                                smsDataList.add(sms);
                        }
                        break;
                }
                notifyAdapter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initViews() {
        pendingRecycler = view.findViewById(R.id.sms_pending_recycler);
        totalSms = view.findViewById(R.id.totalSms);
        pendingOptions = view.findViewById(R.id.pendingOptions);
        noSms = view.findViewById(R.id.noSms);
        exportCSV = view.findViewById(R.id.exportCSV);
        smsViews = view.findViewById(R.id.smsViews);
    }

    private void exportDataToCSV() {
        // Exports to a Modem folder under the external storage root, creating it if needed. If it
        // cannot be created, nothing is written and no message is shown.
        File sd = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "Modem/");
        if (sd.exists() || sd.mkdirs()) {
            // Each export overwrites the file. The rows are written on a separate thread, so the
            // file write does not run on the UI thread.
            File dest = new File(sd.getPath(), "CSV_DATA.csv");
            final List<String[]> data = new ArrayList<>();
            new Thread(() -> writeToFile(data, dest)).start();
        }
    }

    private void writeToFile(List<String[]> data, File dest) {
        try {
            FileWriter fileWriter = new FileWriter(dest);
            CSVWriter writer = new CSVWriter(fileWriter);
            // Writes the rows shown under the current filter, each as number, text and status,
            // with no header row.
            for (SmsData sms : smsDataList) {
                data.add(new String[]{sms.getNumber(), sms.getText(),
                        sms.getStatus()});
            }
            writer.writeAll(data); // data is adding to csv
            writer.close();
            // Toasts need the UI thread; this runs on the writer thread.
            activity.runOnUiThread(() -> toast("CSV Complete"));
            // Opens the file only after the writer is closed, so the viewer sees the complete
            // file.
            openFile(dest);
        } catch (Exception e) {
            e.printStackTrace();
            activity.runOnUiThread(() -> toast("Error while Exporting Csv"));
        }
    }

    private void openFile(File file) {
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimetype);
        // The intent is started with the new-task flag. The catch shows a message when no app can
        // open the file.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            toast("No handler for this type of file.");
        }
    }

    private void menuAll(ContextMenu menu) {
        menu.setHeaderTitle("Options");
        menu.add(SEND_ALL);
        menu.add(REMOVE_ALL);
    }

    private void menuSingle(ContextMenu menu) {
        menu.setHeaderTitle("Options");
        menu.add(VIEW);
        menu.add(SEND);
        menu.add(REMOVE);
    }

    private final View.OnClickListener viewClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.exportCSV:
                    exportDataToCSV();
                    break;
                case R.id.pendingOptions:
                    pendingOptions.showContextMenu();
                    break;
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getTitle().toString()) {
            case SEND_ALL:
                // Only the messages currently visible under the spinner filter are sent, from a
                // copy, as a later filter change refills the shown list.
                sendUtil.startBulkSend(SmsManager.getDefault(), new ArrayList<>(smsDataList));
                break;
            case REMOVE_ALL:
                removeAll(smsDataList);
                break;
            case VIEW:
                viewSms();
                break;
            case SEND: {
                // Sends the row at pos, which onSMSClick set. The other SmsProvider arguments are
                // fixed values passed as they stand.
                sendUtil.sendSingle(SmsManager.getDefault(), new SmsProvider(smsDataList.get(pos).getNumber(), smsDataList.get(pos).getText(), "2", Telephony.Sms.STATUS_PENDING, "-1"), smsDataList.get(pos));
                break;
            }
            case REMOVE: {
                // Wraps one record in a list, so the same confirm-and-delete path serves one or
                // many records. A size of 1 selects the single-message wording.
                removeAll(objToList(smsDataList.get(pos)));
                break;
            }
        }
        return super.onContextItemSelected(item);
    }

    private List<SmsData> objToList(SmsData data) {
        final List<SmsData> smsDataSingle = new ArrayList<>();
        smsDataSingle.add(data);
        return smsDataSingle;
    }

    private void viewSms() {
        final SmsData smsData = smsDataList.get(pos);
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.view_message);

        getDialogView(dialog, R.id.contact).setText(smsData.getNumber());
        getDialogView(dialog, R.id.message).setText(smsData.getText());
        getDialogView(dialog, R.id.status).setText(smsData.getStatus());

        // Both buttons close the dialog, and only Send sends the message first.
        View.OnClickListener btnClick = view -> {
            if (view.getId() == R.id.send) {
                sendUtil.sendSingle(SmsManager.getDefault(), new SmsProvider(smsData.getNumber(), smsData.getText(), "2", Telephony.Sms.STATUS_PENDING, "-1"), smsData);
            }
            dialog.dismiss();
        };

        getDialogView(dialog, R.id.cancel).setOnClickListener(btnClick);
        getDialogView(dialog, R.id.send).setOnClickListener(btnClick);

        dialog.show();
    }

    private TextView getDialogView(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private void initRecycler() {
        pendingRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        adapter = new PendingSmsAdapter(activity, smsClick, smsDataList);
        pendingRecycler.setAdapter(adapter);
    }

    private void getSmsDataFromDb() {
        // Queries on an io thread and delivers on the main thread. onSuccess appends to both lists
        // and refreshes the view.
        ApplicationClass.database.getSmsDataDao().getAll().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MaybeObserver<List<SmsData>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(List<SmsData> smsData) {
                        smsDataList.addAll(smsData);
                        smsDataListCopy.addAll(smsDataList);
                        notifyAdapter();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are not reported, and the list stays as it was.
                        e.getLocalizedMessage();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    final void notifyAdapter() {
        // Counts only the rows shown under the current filter, not every loaded record.
        totalSms.setText("Total SMS  :   " + smsDataList.size());

        // An empty list shows the no-SMS text and hides the export button, so export is offered
        // only when there are rows.
        if (smsDataList.isEmpty()) {
            whenListEmpty();
        } else {
            whenListHasValue();
        }
        adapter.notifyDataSetChanged();
    }

    private void whenListEmpty() {
        noSms.setVisibility(View.VISIBLE);
        exportCSV.setVisibility(View.GONE);
    }

    private void whenListHasValue() {
        noSms.setVisibility(View.GONE);
        exportCSV.setVisibility(View.VISIBLE);
    }

    private void removeAll(final List<SmsData> smsData) {
        // An empty selection opens no dialog.
        if (smsData.isEmpty()) return;
        String title, msg;
        if (smsData.size() == 1) {
            title = "Delete message";
            msg = "Do you really want to delete the sms.";
        } else {
            title = "Delete all";
            msg = "Do you really want to delete all the sms.";
        }
        final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The delete runs on an io thread, and the observer runs on the main thread to
                // update the lists. Cancel only closes the dialog.
                Completable.fromAction(() -> ApplicationClass.database.getSmsDataDao().delete(smsData)).
                        observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).
                        subscribe(new SmsDeleteObserver(FragmentPendingSMS.this, smsData));
            } else
                dialog.dismiss();
        };

        final AlertDialog deleteAlertDialog = new AlertDialog.Builder(baseActivity).create();
        deleteAlertDialog.setTitle(title);
        deleteAlertDialog.setMessage(msg);

        deleteAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Delete", dialogClickListener);
        deleteAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", dialogClickListener);
        deleteAlertDialog.show();
    }
}
