/*
 * Drives the gateway side of the app end to end. MainActivity opens MainFragment, whose scheduled
 * ServerService job is run by hand so that a server listens on loopback port 11001, and
 * DesktopClient then talks to it as the desktop program would. Tests mostly share one order:
 * openGateway, runServerJob, then verifyOwner, since an SMS sent before verification is not passed
 * on. Results are read back from views, dialogs, toasts, the SmsManager shadow and the DAOs of
 * ApplicationClass.database. For licence checks they come from a local LicenceServer reached
 * through the api.url system property.
 */
package weldator.com.modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import io.reactivex.schedulers.Schedulers;

import client.DesktopClient;
import server.LicenceServer;
import weldator.com.ApplicationClass;
import weldator.com.AppTestCase;
import weldator.com.R;
import weldator.com.advancesmsapp.controllers.activities.LoginActivity;
import weldator.com.advancesmsapp.controllers.activities.MainActivity;
import weldator.com.advancesmsapp.controllers.fragments.FragmentConversation;
import weldator.com.modem.database.SmsData;
import weldator.com.modem.database.SmsLogs;
import weldator.com.modem.fragments.MainFragment;
import weldator.com.modem.services.ServerService;
import weldator.com.modem.utils.Preferences;

/**
 * The SMS gateway: its screen, its server and what the desktop client sends it.
 */
public class GatewayTest extends AppTestCase {
    private static final String OWNER = "owner@example.com";
    /**
     * These are the identifier prefixes the gateway expects on single-SMS and list messages. A
     * list sent with another prefix is refused as invalid data.
     */
    private static final String SLOW_MODE = "@A1SeMfns1#SendLik@";
    private static final String FAST_MODE = "@Maliktjx5*";
    /**
     * Only the licence test starts this server; elsewhere it stays null, hence the null check on
     * teardown.
     */
    private LicenceServer licenceServer;

    @After
    public void stopLicenceServer() {
        if (licenceServer != null) {
            licenceServer.stop();
        }
        // Clearing api.url keeps the local licence address from leaking into later tests.
        System.clearProperty("api.url");
    }

    private MainActivity openGateway() {
        Preferences prefs = new Preferences(app);
        // With an email and the login flag set, the gateway opens directly instead of through
        // LoginActivity, as the logged-out test shows.
        prefs.setEmail(OWNER);
        prefs.setLogin(true);
        // A sticky battery broadcast of level 80 over scale 100 is what the screen shows as
        // "(80%)" and the server reports as 80.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(weldator.com.advancesmsapp.R.id.action_gateway);
        // The fragment is swapped in asynchronously, and tests need its view, so both conditions
        // are awaited.
        waitFor(() -> shown(activity) instanceof MainFragment && shown(activity).getView() != null);
        return activity;
    }

    /**
     * Runs the job that MainFragment scheduled, as Android's job scheduler would.
     */
    private void runServerJob() {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // This fails unless the first pending job targets ServerService, so a test cannot run a
        // job that was never scheduled. onStartJob is then called with null parameters.
        assertEquals(ServerService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        Robolectric.buildService(ServerService.class).create().get().onStartJob(null);
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sends one line as the desktop client; returns the server's first line.
     */
    private static String desktop(String line) throws IOException {
        // It retries only on ConnectException, for up to 5 seconds, because the server may not be
        // listening yet right after runServerJob. Any other IOException fails at once.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                return DesktopClient.send("127.0.0.1", 11001, line);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returning null for no dialog, a hidden one, or one without a message view lets callers
        // poll with waitFor without throwing.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Verifies the desktop client as the phone's owner without a key, and closes the demo note.
     */
    private static void verifyOwner() throws IOException {
        // An empty key makes the gateway treat the owner as unpaid and show the demo note.
        // Dismissing the note stops it from counting as a showing dialog later.
        desktop(DesktopClient.connect(OWNER, "", false));
        waitFor(() -> "Lists of messages sent from the desktop client carry a demo note.".equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();
    }

    private static List<SmsData> storedList() {
        return ApplicationClass.database.getSmsDataDao().getAll().subscribeOn(Schedulers.io()).blockingGet();
    }

    private static List<String> reports(String number) {
        return ApplicationClass.database.getSmsLogsDao().getAllByNumber(number).subscribeOn(Schedulers.io()).blockingGet()
                .stream().map(SmsLogs::getReport).collect(Collectors.toList());
    }

    @Test
    public void gatewayScreenShowsThePhoneStartsAndStopsTheServerAndLogsOut() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = openGateway();
        // Even with READ_PHONE_STATE granted, the screen still requests it, and the test pins that
        // request.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("0.0.0.0", text(activity, R.id.ip_address));
        assertEquals(Build.BRAND + " " + Build.MODEL + "(80%)", text(activity, R.id.txtServerName));
        assertEquals("Disconnected", text(activity, R.id.txtClientStatus));
        assertEquals(Color.parseColor("#d50000"), ((TextView) activity.findViewById(R.id.txtClientStatus)).getCurrentTextColor());
        assertEquals("Total processed : 0", text(activity, R.id.processedSMS));
        assertEquals("Total in Queue : 0", text(activity, R.id.queuedSMS));

        runServerJob();
        String online = desktop("Hello");
        // The online reply carries the same brand, model and battery level 80 as the screen; only
        // its start is compared.
        assertTrue(online, online.startsWith("4,Online," + Build.BRAND + " " + Build.MODEL + ",80,"));

        try (DatagramSocket notices = new DatagramSocket(50008, InetAddress.getLoopbackAddress())) {
            activity.findViewById(R.id.btnStartServer).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work posted by the confirmation before the notice is
            // awaited.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("0.0.0.0,Offline", DesktopClient.awaitNotice(notices, 5000));
        }
        assertEquals("Start Sync", text(activity, R.id.btnStartServer));
        // The server closes asynchronously, so the test polls until a plain connection attempt
        // fails; a reply means it is still listening.
        waitFor(() -> {
            try {
                DesktopClient.send("127.0.0.1", 11001, "Hello");
                return false;
            } catch (IOException refused) {
                return true;
            }
        });

        // Clicking Start again schedules a fresh job, which runServerJob checks and runs before
        // the server answers again.
        activity.findViewById(R.id.btnStartServer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stop Sync", text(activity, R.id.btnStartServer));
        runServerJob();
        assertTrue(desktop("Hello").startsWith("4,Online,"));

        // The fragment's options menu is built by hand in a MenuBuilder, and its logout item is
        // passed straight to onOptionsItemSelected.
        MenuBuilder menu = new MenuBuilder(activity);
        shown(activity).onCreateOptionsMenu(menu, activity.getMenuInflater());
        shown(activity).onOptionsItemSelected(menu.findItem(R.id.logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming logout swaps the container to FragmentConversation and clears the stored
        // login flag.
        waitFor(() -> shown(activity) instanceof FragmentConversation);
        assertFalse(new Preferences(app).getLogin());
    }

    @Test
    public void gatewayOpensThroughLoginWhileLoggedOut() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(weldator.com.advancesmsapp.R.id.action_gateway);
        // While logged out, the gateway entry starts LoginActivity for a result, and a RESULT_OK
        // reply then shows MainFragment.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> shown(activity) instanceof MainFragment);
    }

    @Test
    public void desktopClientIsVerifiedByEmailAndKey() throws Exception {
        // Port 0 takes a free port, which is read back through port() to build api.url before the
        // gateway opens.
        licenceServer = new LicenceServer(0, Map.of(OWNER, "secret"));
        licenceServer.start();
        System.setProperty("api.url", "http://127.0.0.1:" + licenceServer.port());
        MainActivity activity = openGateway();
        runServerJob();

        // Each connect line moves the gateway to a new state, read from its dialog. The owner
        // without a key gives the demo note, a green Connected and isPaid false. Another email is
        // refused, and the key sent with the flag true is answered as discontinued.
        desktop(DesktopClient.connect(OWNER, "", false));
        waitFor(() -> "Lists of messages sent from the desktop client carry a demo note.".equals(dialogMessage()));
        assertEquals("Connected", text(activity, R.id.txtClientStatus));
        assertEquals(Color.parseColor("#00C853"), ((TextView) activity.findViewById(R.id.txtClientStatus)).getCurrentTextColor());
        assertFalse(MainFragment.isPaid);

        desktop(DesktopClient.connect("someone@example.com", "", false));
        waitFor(() -> "The desktop client is signed in with another email than this phone.".equals(dialogMessage()));

        desktop(DesktopClient.connect(OWNER, "KEY-1234", true));
        waitFor(() -> "This desktop client is discontinued.".equals(dialogMessage()));

        // "Connect1" sets MainFragment.outString, and the next Hello returns that same text, so
        // the answer to the desktop comes from this shared field.
        desktop("Connect1");
        waitFor(() -> MainFragment.outString.startsWith("You may"));
        assertEquals("You may be using older or discontinued desktop client, contact:contact@vendor.example.", desktop("Hello"));

        desktop("Connect2,Desktop");
        waitFor(() -> "This desktop client is too old, please update it.".equals(dialogMessage()));
        // "Connect2,Desktop" also stores the too-old state in Preferences.
        assertTrue(new Preferences(app).getClientOlder());
    }

    @Test
    public void oneSmsFromTheDesktopIsSentAndItsResultAnswersTheNextConnection() throws Exception {
        openGateway();
        runServerJob();
        // Sent before verifyOwner, this SMS must not reach SmsManager, which the null check after
        // verification confirms.
        desktop(DesktopClient.slowMode(SLOW_MODE, "5550999", "Before verifying"));
        verifyOwner();
        assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        desktop(DesktopClient.slowMode(SLOW_MODE, "5557777", "Hello\nthere"));
        waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertEquals("Hello\nthere", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("5557777", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        // answerLastSms answers the sent SMS with a result code, and the next Hello returns its
        // text form.
        answerLastSms(SmsManager.RESULT_ERROR_RADIO_OFF);
        assertEquals("Failed: Radio off", desktop("Hello"));

        // The next SMS right after the first one's pause, answered only when its own pause ends.
        desktop(DesktopClient.slowMode(SLOW_MODE, "5550143", "Later"));
        waitFor(() -> "5550143".equals(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress()));
        // The delivery intent carries the SMS's own number as an extra, and the logs of 5550143
        // and 5557777 are then checked to keep each result apart.
        assertEquals("5550143", shadowOf(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDeliveryIntent())
                .getSavedIntent().getStringExtra("number"));
        answerLastSms(SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals("Failed: No service", desktop("Hello"));
        waitFor(() -> reports("5550143").equals(List.of("Failed: No service")));
        assertEquals(List.of("Failed: Radio off"), reports("5557777"));
    }

    @Test
    public void listFromTheDesktopNeedsItsIdentifierAndIsKeptAsPendingUnpaid() throws Exception {
        openGateway();
        runServerJob();
        verifyOwner();
        List<String[]> sms = List.of(new String[]{"5550001", "First"}, new String[]{"5550002", "Second"});
        desktop(DesktopClient.fastMode("@wrongident", sms));
        waitFor(() -> "Invalid data".equals(ShadowToast.getTextOfLatestToast()));

        // "paid":true is spliced into the list JSON, yet every stored row is checked to stay
        // unpaid.
        desktop(DesktopClient.fastMode(FAST_MODE, sms).replace("\"number\"", "\"paid\":true,\"number\""));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative answer to the list dialog keeps both SMS as Pending rows without sending
        // them.
        waitFor(() -> storedList().size() == 2);
        for (SmsData stored : storedList()) {
            assertEquals("Pending", stored.getStatus());
            assertFalse(stored.getPaid());
        }
        waitFor(() -> "Kept as pending".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bulkSendingCountsProgressPausesStopsAndMarksUnpaidAsDemo() throws Exception {
        MainActivity activity = openGateway();
        runServerJob();
        verifyOwner();
        List<String[]> sms = List.of(new String[]{"5550001", "First"}, new String[]{"5550002", "Second"},
                new String[]{"5550003", "Third"});
        desktop(DesktopClient.fastMode(FAST_MODE, sms));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // stopSending runs in finally, so a failed assertion does not leave the bulk sender
        // running into later tests.
        try {
            sendUntilStopped(activity);
        } finally {
            activity.sendUtil.stopSending();
        }
    }

    private void sendUntilStopped(MainActivity activity) throws Exception {
        waitFor(() -> activity.findViewById(R.id.pauseSending).getVisibility() == View.VISIBLE
                && shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        // An unpaid list gets the demo suffix appended to each text.
        assertEquals("First - DEMO Message via Bulk SMS Sender, visit sender.example",
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        answerLastSms(Activity.RESULT_OK);
        assertEquals("Total processed : 1", text(activity, R.id.processedSMS));
        // Only the processed count moves after an answer; the queue figure stays at the list size
        // of 3.
        assertEquals("Total in Queue : 3", text(activity, R.id.queuedSMS));

        activity.findViewById(R.id.pauseSending).performClick();
        assertEquals("Start", text(activity, R.id.pauseSending));
        // The negative answer to Stop leaves the run paused rather than stopped.
        activity.findViewById(R.id.stopSending).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Start", text(activity, R.id.pauseSending));
        // Clearing the shadow's last SMS and then waiting 4 seconds shows that nothing more is
        // sent while paused.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        Thread.sleep(4000);
        assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Total in Queue : 3", text(activity, R.id.queuedSMS));

        // The positive answer stops the run: the pause button hides, a Stopped toast shows and no
        // SMS follows.
        activity.findViewById(R.id.stopSending).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.findViewById(R.id.pauseSending).getVisibility() == View.GONE);
        assertEquals("Stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }
}
