/*
 * Fills the SMS table with three rows, one each of Pending, Sent and Failed. It opens the gateway
 * and taps messageStatus to reach FragmentPendingSMS. It then drives that list through its status
 * spinner, its row and context menus, and its CSV button. The spinner positions used here map as 0
 * all, 1 Sent, 2 Failed and 3 Pending, which every test relies on. Row actions go through onRow or
 * choose, which hand the fragment a menu item made only from its title.
 */
package weldator.com.modem.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import weldator.com.AppTestCase;
import weldator.com.ApplicationClass;
import weldator.com.R;
import weldator.com.advancesmsapp.controllers.activities.MainActivity;
import weldator.com.modem.database.SmsData;
import weldator.com.modem.database.SmsLogs;
import weldator.com.modem.utils.Preferences;

public class FragmentPendingSMSTest extends AppTestCase {
    private MainActivity activity;

    private static SmsData sms(String number, String text, String status) {
        SmsData sms = new SmsData();
        sms.setNumber(number);
        sms.setText(text);
        sms.setStatus(status);
        return sms;
    }

    private void openWithStoredList() {
        List<SmsData> list = List.of(sms("5550001", "One", "Pending"), sms("5550002", "Two", "Sent"),
                sms("5550003", "Three", "Failed"));
        // Rows are inserted on the io scheduler and awaited before the activity starts, so the
        // first load already sees all three.
        Completable.fromAction(() -> ApplicationClass.database.getSmsDataDao().insertAll(list))
                .subscribeOn(Schedulers.io()).blockingAwait();
        new Preferences(app).setLogin(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(weldator.com.advancesmsapp.R.id.action_gateway);
        waitFor(() -> shown() instanceof MainFragment && shown().getView() != null);
        activity.findViewById(R.id.messageStatus).performClick();
        // The count label reads "Total SMS  :   3" with its exact spacing, and waiting for it
        // means the stored list has loaded.
        waitFor(() -> shown() instanceof FragmentPendingSMS && total().equals("Total SMS  :   3"));
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String total() {
        TextView total = activity.findViewById(R.id.totalSms);
        // This returns an empty string while the fragment's view is not there yet, so polling can
        // start before the switch.
        return total == null ? "" : total.getText().toString();
    }

    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.sms_pending_recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each visible row becomes its texts joined by "|", for example "5550002|Two|Sent".
            rows.add(String.join("|", texts(list.getChildAt(i))));
        }
        return rows;
    }

    /**
     * Taps a row, which opens its menu, and chooses an entry of it.
     */
    private void onRow(int row, String choice) {
        // A row must be laid out before it can be clicked, so onRow waits for that child index to
        // exist.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.sms_pending_recycler)).getChildCount() > row);
        ((RecyclerView) activity.findViewById(R.id.sms_pending_recycler)).getChildAt(row).performClick();
        choose(choice);
    }

    private void choose(String choice) {
        // MenuBuilder.add with only a title gives an item without its own id, so the fragment is
        // expected to act on the title text.
        shown().onContextItemSelected(new MenuBuilder(activity).add(choice));
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirmed action post its work before the test polls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<SmsData> stored() {
        return ApplicationClass.database.getSmsDataDao().getAll().subscribeOn(Schedulers.io()).blockingGet();
    }

    @Test
    public void storedListIsCountedFilteredViewedAndRemoved() {
        openWithStoredList();
        Spinner views = activity.findViewById(R.id.smsViews);
        // Each filter is awaited through its single visible row; back at position 0, the total
        // returns to 3.
        views.setSelection(1);
        waitFor(() -> total().equals("Total SMS  :   1") && rows().equals(List.of("5550002|Two|Sent")));
        views.setSelection(2);
        waitFor(() -> rows().equals(List.of("5550003|Three|Failed")));
        views.setSelection(3);
        waitFor(() -> rows().equals(List.of("5550001|One|Pending")));
        views.setSelection(0);
        waitFor(() -> total().equals("Total SMS  :   3"));

        onRow(1, "View");
        Dialog view = ShadowDialog.getLatestDialog();
        // The view dialog lists the number, text and status before its Cancel and Send buttons;
        // only the first five texts are compared.
        assertEquals(List.of("5550002", "Two", "Sent", "Cancel", "Send"), texts(view.getWindow().getDecorView()).subList(0, 5));
        view.findViewById(R.id.cancel).performClick();
        assertFalse(view.isShowing());

        // Removing row 0 happens under filter 0, so both the label and the table drop to 2.
        onRow(0, "Remove");
        assertEquals("Delete message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm();
        waitFor(() -> total().equals("Total SMS  :   2") && stored().size() == 2);
        assertEquals("Completed", ShadowToast.getTextOfLatestToast());

        choose("Remove all");
        assertEquals("Delete all", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm();
        waitFor(() -> total().equals("Total SMS  :   0") && stored().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noSms).getVisibility());
    }

    @Test
    public void sendingARowRecordsItsLogAndItsNewStatus() throws Exception {
        openWithStoredList();
        onRow(0, "Send");
        // The row is unpaid, so its text carries the demo suffix.
        assertEquals("One - DEMO Message via Bulk SMS Sender, visit sender.example",
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // The time taken just before answering bounds the log time, which must fall within 5
        // seconds of it.
        long sent = System.currentTimeMillis();
        answerLastSms(SmsManager.RESULT_ERROR_GENERIC_FAILURE);

        waitFor(() -> stored().stream().anyMatch(sms -> sms.getNumber().equals("5550001") && sms.getStatus().equals("Failed")));
        // The failure updates the row's status in place, and the table still holds three rows.
        assertEquals(3, stored().size());
        List<SmsLogs> logs = ApplicationClass.database.getSmsLogsDao().getAllByNumber("5550001")
                .subscribeOn(Schedulers.io()).blockingGet();
        assertEquals("Failed: Generic failure", logs.get(0).getReport());
        assertEquals(sent, logs.get(0).getTime(), 5000);
    }

    @Test
    public void sendAllSendsTheShownRowsWhateverTheFilterShowsNext() {
        openWithStoredList();
        Spinner views = activity.findViewById(R.id.smsViews);
        views.setSelection(3);
        waitFor(() -> total().equals("Total SMS  :   1"));
        choose("Send all");
        waitFor(() -> sentTo("5550001"));
        // Waiting for getBulkStatus to turn false makes sure the first run ended before the second
        // starts.
        waitFor(() -> !activity.sendUtil.getBulkStatus());

        views.setSelection(0);
        waitFor(() -> total().equals("Total SMS  :   3"));
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        choose("Send all");
        waitFor(() -> sentTo("5550001"));
        // Switching to the Failed filter after starting still lets 5550002, a Sent row, go out:
        // Send all works on the rows shown when it was chosen.
        views.setSelection(2);
        waitFor(() -> sentTo("5550002"));
        activity.sendUtil.stopSending();
    }

    private static boolean sentTo(String number) {
        TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        return sent != null && sent.getDestinationAddress().equals(number);
    }

    @Test
    public void csvExportWritesNumberTextAndStatusOfTheShownRows() throws Exception {
        openWithStoredList();
        ((Spinner) activity.findViewById(R.id.smsViews)).setSelection(1);
        waitFor(() -> total().equals("Total SMS  :   1"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exportCSV).getVisibility());

        activity.findViewById(R.id.exportCSV).performClick();
        // The export target is fixed as Modem/CSV_DATA.csv under external storage, and each field
        // is written in double quotes.
        File csv = new File(Environment.getExternalStorageDirectory(), "Modem/CSV_DATA.csv");
        waitFor(() -> "CSV Complete".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("\"5550002\",\"Two\",\"Sent\""), Files.readAllLines(csv.toPath()));

        ((Spinner) activity.findViewById(R.id.smsViews)).setSelection(2);
        waitFor(() -> total().equals("Total SMS  :   1"));
        // Both exports show the same "CSV Complete" toast, so the second one is detected by the
        // toast count rising rather than by its text.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.exportCSV).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("CSV Complete", ShadowToast.getTextOfLatestToast());
        // The second export replaces the file's content, so only the Failed row remains.
        assertEquals(List.of("\"5550003\",\"Three\",\"Failed\""), Files.readAllLines(csv.toPath()));
    }
}
