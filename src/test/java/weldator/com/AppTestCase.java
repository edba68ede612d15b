/*
 * Base class for the app's tests. Robolectric calls setUpApp before each test and stopServer after
 * it. The helpers insert SMS and contact rows through the content resolver into the two providers
 * registered at setup. Tests then poll with waitFor while the main looper is idled. answerLastSms
 * plays the radio's part by firing the sent PendingIntent that SmsManager last received.
 */
package weldator.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import store.ContactsStore;
import store.SmsStore;
import weldator.com.advancesmsapp.controllers.activities.MainActivity;
import weldator.com.modem.fragments.MainFragment;
import weldator.com.modem.localnetwork.ConnectionUtils;
import weldator.com.modem.services.ServerService;

/**
 * Base of the tests: the SMS and contacts stand-ins registered, the app's static state reset, and
 * a way to wait for the app's background threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * The Robolectric application of the running test, fetched again in each setUpApp.
     */
    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The broadcast manager is a static of its class, which outlives each test's application.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // With the field null, the next lookup builds a manager for this test's application, so
        // receivers left from an earlier test get none of this test's broadcasts.
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        // The authorities match Telephony.Sms.CONTENT_URI and ContactsContract, so addSms,
        // addContact and the app's own queries all reach these two providers.
        Robolectric.buildContentProvider(SmsStore.class).create("sms");
        Robolectric.buildContentProvider(ContactsStore.class).create("com.android.contacts");
        // These statics live as long as the JVM, so each is put back to the same start value
        // whatever the previous test left.
        MainFragment.serverRunning = true;
        MainFragment.serviceRunning = false;
        MainFragment.connectIps.clear();
        MainFragment.isPaid = false;
        MainFragment.clientVerified = null;
        MainFragment.outString = null;
        MainActivity.status.setStatus("Disconnected");
        MainActivity.canSendSms = false;
        MainActivity.dataReceived = false;
        // Keeps an earlier test's SMS from being seen by a "nothing was sent" check or answered by
        // answerLastSms.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @After
    public void stopServer() {
        // Null when the test never started the server; setting it to null afterwards lets the next
        // test start one anew.
        if (ServerService.connectionUtils != null) {
            ServerService.connectionUtils.stopServer();
            ServerService.connectionUtils = null;
        }
        ConnectionUtils.callback = null;
    }

    /**
     * Runs the main looper until the condition holds, giving the app's threads time.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // A check that starts at time t is given up once t + 20 000 ms has passed, after roughly a
        // thousand 20 ms rounds.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Idling first delivers what background threads posted to the main thread. The
            // condition is checked before the deadline, so the last round still counts.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // The pause gives the app's worker threads time to post more work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void makeDefaultSmsApp() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    }

    protected Uri addSms(String address, String body, long date, int type, int status) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("type", type);
        values.put("status", status);
        return app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
    }

    protected void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    /**
     * Answers the last SMS handed to SmsManager as Android's radio would, with the result code.
     */
    protected void answerLastSms(int resultCode) throws Exception {
        // Needs an SMS sent since setUpApp cleared the params. The first idle lets queued
        // main-thread work hand the SMS to SmsManager; the last idle runs the app's result
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(resultCode);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStartedActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The texts of the visible TextViews below the view, in layout order.
     */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view drops its whole subtree. An empty TextView still adds "", which shows as
        // an empty part such as the middle of "a||5554444".
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
