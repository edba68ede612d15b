/*
 * Tests the thread screen, which is opened with an sms: Uri whose number selects the thread. The
 * tests check which stored messages it lists, and how a reply is validated, stored, sent and
 * marked by the result of its sent PendingIntent. They also cover retrying a failed message, list
 * updates from the SMS provider, choosing a SIM and the call button. Results come either from
 * answerLastSms after a send returns or from answered, whose second thread replies while the send
 * is still running.
 */
package weldator.com.advancesmsapp.controllers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import weldator.com.AppTestCase;
import weldator.com.advancesmsapp.R;

// Tall enough to show every message of a thread.
@Config(qualifiers = "h1000dp")
public class DisplayCompleteSMS_ModuleTest extends AppTestCase {

    /**
     * The number travels as the scheme-specific part of sms:<number>, as the compose screen sends
     * it.
     */
    private DisplayCompleteSMS_Module open(String number) {
        Intent intent = new Intent(app, DisplayCompleteSMS_Module.class).setData(Uri.fromParts("sms", number, null));
        return Robolectric.buildActivity(DisplayCompleteSMS_Module.class, intent).setup().get();
    }

    private static RecyclerView messages(Activity activity) {
        return activity.findViewById(R.id.activity_dcsm_rv_id);
    }

    private static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < messages(activity).getChildCount(); i++) {
            rows.add(String.join("|", texts(messages(activity).getChildAt(i))));
        }
        return rows;
    }

    /**
     * Reads the status column of the first message with that body; bodies are unique within each
     * test, so that is the message meant.
     */
    private int storedStatus(String body) {
        try (Cursor cursor = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "body = ?", new String[]{body}, null)) {
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        }
    }

    private void reply(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.activity_dcsm_et_id1)).setText(text);
        activity.findViewById(R.id.activity_dcsm_tb_send_iv_id).performClick();
    }

    @Test
    public void threadShowsItsMessagesInOrderWithStatusAndCountsCharacters() {
        addContact("Alice", "5551111");
        long now = System.currentTimeMillis();
        // The types are Telephony.Sms inbox (1), sent (2), failed (5) and draft (3); the statuses
        // are none (-1) and complete (0). The rows below expect nothing, Sent, Failed and nothing
        // for them.
        addSms("5551111", "Hi there", now - 3000, 1, -1);
        addSms("5551111", "Hello", now - 2000, 2, 0);
        addSms("5551111", "Lost", now - 1000, 5, -1);
        addSms("5551111", "Draft", now - 500, 3, -1);
        // Another number's message, which must stay out of this thread.
        addSms("5552222", "Other thread", now, 1, -1);
        DisplayCompleteSMS_Module activity = open("5551111");
        // Four rows, not five: only 5551111's messages, in date order.
        waitFor(() -> messages(activity).getChildCount() == 4);

        // The title shows the contact's name rather than the number.
        assertEquals("Alice", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        List<String> rows = rows(activity);
        assertTrue(rows.get(0), rows.get(0).startsWith("Hi there|"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Hello|") && rows.get(1).endsWith("|Sent"));
        assertTrue(rows.get(2), rows.get(2).startsWith("Lost|") && rows.get(2).endsWith("|Failed"));
        assertEquals(View.VISIBLE, messages(activity).getChildAt(2).findViewById(R.id.failedIcon).getVisibility());
        assertEquals(View.GONE, messages(activity).getChildAt(1).findViewById(R.id.failedIcon).getVisibility());
        // A draft ends with an empty status part.
        assertTrue(rows.get(3), rows.get(3).startsWith("Draft|") && rows.get(3).endsWith("|"));

        // Inserted while the screen is open, so only the provider's change notice can bring in the
        // new row, and again only for this thread.
        addSms("5552222", "Not for this thread", now + 1000, 1, -1);
        addSms("5551111", "Back again", now + 2000, 1, -1);
        waitFor(() -> rows(activity).size() == 5);
        assertTrue(rows(activity).get(4), rows(activity).get(4).startsWith("Back again|"));

        ((EditText) activity.findViewById(R.id.activity_dcsm_et_id1)).setText("Hello");
        // The counter shows the number of characters typed: 5 for "Hello".
        assertEquals("5", ((TextView) activity.findViewById(R.id.activity_dcsm_counter_tv_id)).getText().toString());

        // An empty reply sets the "Invalid" error and hands nothing to SmsManager.
        reply(activity, "");
        assertEquals("Invalid", ((EditText) activity.findViewById(R.id.activity_dcsm_et_id1)).getError().toString());
        assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void replyIsStoredSentAndMarkedByItsResultAndAFailedOneCanBeRetried() throws Exception {
        addSms("5551111", "Hi", System.currentTimeMillis() - 1000, 1, -1);
        DisplayCompleteSMS_Module activity = open("5551111");
        waitFor(() -> messages(activity).getChildCount() == 1);

        answered(Activity.RESULT_OK, () -> reply(activity, "On my way"));
        assertEquals("On my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("5551111", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // Both the stored status and the shown row must follow the OK result.
        waitFor(() -> storedStatus("On my way") == Telephony.Sms.STATUS_COMPLETE && rows(activity).get(1).endsWith("|Sent"));

        // The next reply right after the first one's pause, answered only when its own pause ends.
        reply(activity, "Are you there");
        answerLastSms(SmsManager.RESULT_ERROR_NO_SERVICE);
        // RESULT_ERROR_NO_SERVICE marks the stored message STATUS_FAILED and its row Failed.
        waitFor(() -> storedStatus("Are you there") == Telephony.Sms.STATUS_FAILED && rows(activity).get(2).endsWith("|Failed"));

        // The failed icon on the third row sends that same body again, announced by a "Sending"
        // toast.
        answered(Activity.RESULT_OK, () -> messages(activity).getChildAt(2).findViewById(R.id.failedIcon).performClick());
        assertEquals("Sending", ShadowToast.getTextOfLatestToast());
        assertEquals("Are you there", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        waitFor(() -> storedStatus("Are you there") == Telephony.Sms.STATUS_COMPLETE && rows(activity).get(2).endsWith("|Sent"));

        answered(Activity.RESULT_OK, () -> reply(activity, "Next"));
        // A reply after the retry takes the next row, so the retried message was not added a
        // second time.
        waitFor(() -> storedStatus("Next") == Telephony.Sms.STATUS_COMPLETE && rows(activity).get(3).startsWith("Next|"));
    }

    @Test
    public void retriedOlderMessageIsMarkedByItsOwnResultAndShownOnce() throws Exception {
        long now = System.currentTimeMillis();
        addSms("5551111", "Lost", now - 2000, 5, -1);
        addSms("5551111", "Hi", now - 1000, 1, -1);
        DisplayCompleteSMS_Module activity = open("5551111");
        waitFor(() -> messages(activity).getChildCount() == 2);

        // The older message is retried while a newer one follows it. Its own result must mark it,
        // and the list must keep two rows with it still first.
        answered(Activity.RESULT_OK, () -> messages(activity).getChildAt(0).findViewById(R.id.failedIcon).performClick());
        waitFor(() -> storedStatus("Lost") == Telephony.Sms.STATUS_COMPLETE && rows(activity).get(0).endsWith("|Sent"));
        assertEquals(2, rows(activity).size());
    }

    @Test
    public void newMessagesReachTheListOnTheMainThreadUntilTheScreenIsDestroyed() throws Exception {
        Intent intent = new Intent(app, DisplayCompleteSMS_Module.class).setData(Uri.fromParts("sms", "5551111", null));
        ActivityController<DisplayCompleteSMS_Module> screen = Robolectric.buildActivity(DisplayCompleteSMS_Module.class, intent).setup();
        // The insert runs on a thread other than the main one.
        Thread store = new Thread(() -> addSms("5551111", "From afar", System.currentTimeMillis(), 1, -1));
        store.start();
        store.join();
        // The adapter is still empty right after the insert returns, so the change reaches the
        // list only through main-thread work that waitFor's idling runs.
        assertEquals(0, messages(screen.get()).getAdapter().getItemCount());
        waitFor(() -> rows(screen.get()).size() == 1);

        screen.pause().stop().destroy();
        // Destroying the screen must unregister every observer it set on the SMS Uri.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Telephony.Sms.CONTENT_URI).isEmpty());
    }

    @Test
    public void chosenSimSendsThroughItsSubscriptionAlsoWhenPhoneStateWasGrantedLater() {
        // The screen opens without the phone state permission; it and two SIMs come later.
        ShadowSubscriptionManager sims = shadowOf(app.getSystemService(SubscriptionManager.class));
        // Until this is set back to true below, subscription queries are refused as they are
        // without READ_PHONE_STATE.
        sims.setReadPhoneStatePermission(false);
        DisplayCompleteSMS_Module activity = open("5551111");
        sims.setReadPhoneStatePermission(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Subscription 2 is the SIM in slot index 1.
        sims.setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        reply(activity, "Hi");

        ((EditText) activity.findViewById(R.id.activity_dcsm_et_id1)).setText("Via SIM 2");
        // Sending through sim2 must reach the SmsManager of subscription 2, which the check below
        // reads instead of the default one.
        activity.findViewById(R.id.sim2).performClick();
        assertEquals("Via SIM 2", shadowOf(SmsManager.getSmsManagerForSubscriptionId(2)).getLastSentTextMessageParams().getText());
    }

    /**
     * Runs the send and answers its SMS as Android's radio would: while the send's 3 s pause
     * still holds the main thread.
     */
    private static void answered(int resultCode, Runnable send) throws InterruptedException {
        // Clearing first makes the radio thread wait for this send rather than answer an earlier
        // one.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        Thread radio = new Thread(() -> {
            try {
                long end = System.currentTimeMillis() + 10_000;
                TextSmsParams sent;
                // Polls every 20 ms for up to 10 s. If no SMS appears in time, nothing is answered
                // and the caller's later checks fail.
                while ((sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()) == null
                        && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
                if (sent != null) {
                    sent.getSentIntent().send(resultCode);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        radio.start();
        send.run();
        // Joining after the send returns means the answer has been fired before the caller goes on
        // to its checks.
        radio.join();
    }

    @Test
    public void callDialsTheContactWithPermissionAndRefusesAnInvalidNumber() {
        addContact("Alice", "5551111");
        DisplayCompleteSMS_Module activity = open("5551111");
        activity.findViewById(R.id.activity_dcsm_tb_call_iv_id).performClick();
        // Without CALL_PHONE, the click asks for it with request code 1002.
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.activity_dcsm_tb_call_iv_id).performClick();
        // With the permission, the toast names the contact and the call Intent dials its number.
        assertEquals("Calling Alice", ShadowToast.getTextOfLatestToast());
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551111", call.getDataString());

        // A thread whose number is not a phone number gets only the "Invalid number" toast.
        DisplayCompleteSMS_Module invalid = open("not a number");
        invalid.findViewById(R.id.activity_dcsm_tb_call_iv_id).performClick();
        assertEquals("Invalid number", ShadowToast.getTextOfLatestToast());
    }
}
