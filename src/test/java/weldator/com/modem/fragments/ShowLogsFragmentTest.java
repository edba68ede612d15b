/*
 * Inserts SmsLogs rows with chosen times and opens ShowLogsFragment through the gateway's options
 * menu. It checks the total label, the newest-first order, each context-menu filter with its clear
 * button, log clearing and the close button. Each filter is chosen by handing the fragment a menu
 * item made from its title. Dialog answers are followed by idling the main looper.
 */
package weldator.com.modem.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;

import weldator.com.AppTestCase;
import weldator.com.ApplicationClass;
import weldator.com.R;
import weldator.com.advancesmsapp.controllers.activities.MainActivity;
import weldator.com.modem.database.SmsLogs;
import weldator.com.modem.utils.Preferences;

public class ShowLogsFragmentTest extends AppTestCase {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;
    private MainActivity activity;

    private void log(String number, String report, long time) {
        SmsLogs log = new SmsLogs();
        log.setNumber(number);
        log.setReport(report);
        log.setTime(time);
        // Each log is inserted on the io scheduler and awaited, so it is stored before the
        // fragment loads.
        Completable.fromAction(() -> ApplicationClass.database.getSmsLogsDao().insert(log))
                .subscribeOn(Schedulers.io()).blockingAwait();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void openLogsFromTheGatewayMenu() {
        new Preferences(app).setLogin(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(weldator.com.advancesmsapp.R.id.action_gateway);
        waitFor(() -> shown() instanceof MainFragment && shown().getView() != null);
        MenuBuilder menu = new MenuBuilder(activity);
        shown().onCreateOptionsMenu(menu, activity.getMenuInflater());
        shown().onOptionsItemSelected(menu.findItem(R.id.view_logs));
        // Waiting on the "Total Logs" prefix means the fragment's view is laid out and counted.
        waitFor(() -> shown() instanceof ShowLogsFragment && total().startsWith("Total Logs"));
    }

    private String total() {
        return ((TextView) activity.findViewById(R.id.total_logs)).getText().toString();
    }

    private void choose(String filter) {
        shown().onContextItemSelected(new MenuBuilder(activity).add(filter));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click runs what the dialog posted, so the next assertion sees it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void logsAreListedNewestFirstAndFilteredByNumberReportAndDate() {
        // Times are spread as three days ago, one minute ago and now, so the order check and the
        // date filter each have a single answer.
        long now = System.currentTimeMillis();
        log("5551111", "Failed: Radio off", now - 3 * DAY);
        log("5552222", "Failed: No service", now - 60_000);
        log("5551111", "Sent", now);
        openLogsFromTheGatewayMenu();
        assertEquals("Total Logs : 3", total());
        RecyclerView list = activity.findViewById(R.id.logs_list);
        waitFor(() -> list.getChildCount() > 1);
        View top = list.getChildAt(0);
        // Child order need not match screen order, so the row with the smallest top is taken as
        // the first on screen; it must be the log made at now.
        for (int i = 1; i < list.getChildCount(); i++) {
            top = list.getChildAt(i).getTop() < top.getTop() ? list.getChildAt(i) : top;
        }
        assertEquals("Report : Sent", ((TextView) top.findViewById(R.id.report)).getText().toString());
        assertEquals(View.GONE, visibility(R.id.clear_filter));

        choose("Filter By Number");
        ((EditText) dialog().findViewById(R.id.number_filter)).setText("2222");
        // "2222" matches only 5552222, which shows that the number filter accepts part of a
        // number.
        confirm(dialog());
        waitFor(() -> total().equals("Total Logs : 1"));
        // clear_filter shows only while a filter is on, and pressing it restores all three logs.
        assertEquals(View.VISIBLE, visibility(R.id.clear_filter));
        activity.findViewById(R.id.clear_filter).performClick();
        waitFor(() -> total().equals("Total Logs : 3") && visibility(R.id.clear_filter) == View.GONE);

        choose("Filter By Number");
        // Confirming an empty number keeps the list whole and shows the "Input Number" prompt.
        confirm(dialog());
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("Input Number"));
        assertEquals("Total Logs : 3", total());

        choose("Filter By Report");
        ((Spinner) dialog().findViewById(R.id.report_filter)).setSelection(2);
        // Spinner position 2 of the report filter leaves a single log.
        confirm(dialog());
        waitFor(() -> total().equals("Total Logs : 1"));
        activity.findViewById(R.id.clear_filter).performClick();
        waitFor(() -> total().equals("Total Logs : 3"));

        choose("Filter By Date");
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now - 3 * DAY);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set to the day of the oldest log, and confirming it leaves just that log.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Total Logs : 1", total());
    }

    @Test
    public void clearingLogsEmptiesTheListAndCloseGoesBack() {
        log("5551111", "Sent", System.currentTimeMillis());
        openLogsFromTheGatewayMenu();
        assertEquals("Total Logs : 1", total());

        // Choosing Clear Logs by itself empties the table; the test answers no dialog.
        choose("Clear Logs");
        waitFor(() -> total().equals("Total Logs : 0"));
        assertEquals("Logs Cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.no_logs));

        // Close returns the container to MainFragment.
        activity.findViewById(R.id.btnClose).performClick();
        waitFor(() -> shown() instanceof MainFragment);
    }
}
