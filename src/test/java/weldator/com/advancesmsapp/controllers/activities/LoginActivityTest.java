/*
 * Tests the login screen against a LicenceServer started in the test with one registered account;
 * its URL reaches the app through the api.url system property. Form errors are checked first, then
 * each server answer by the toast it leads to. Finally the test checks that a good login finishes
 * the activity with RESULT_OK and stores the login and the email in Preferences.
 */
package weldator.com.advancesmsapp.controllers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import server.LicenceServer;
import weldator.com.AppTestCase;
import weldator.com.advancesmsapp.R;
import weldator.com.modem.utils.Preferences;

public class LoginActivityTest extends AppTestCase {
    /**
     * Set inside the test, so every test of this class must start it before the shared teardown
     * calls stop.
     */
    private LicenceServer server;

    @After
    public void stopLicenceServer() {
        server.stop();
        // System properties are JVM-wide, so without this the URL would reach later tests.
        System.clearProperty("api.url");
    }

    private static void login(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
        activity.findViewById(R.id.loginBtn).performClick();
    }

    private static String error(LoginActivity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Null when the field shows no error.
        return error == null ? null : error.toString();
    }

    @Test
    public void loginRefusesAnIncompleteFormThenAsksTheServer() throws Exception {
        server = new LicenceServer(0, Map.of("owner@example.com", "secret"));
        server.start();
        // The URL uses whatever port the server reports after starting.
        System.setProperty("api.url", "http://127.0.0.1:" + server.port());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        login(activity, "", "secret");
        assertEquals("Email empty", error(activity, R.id.loginEmail));
        login(activity, "owner.example.com", "secret");
        assertEquals("Invalid email", error(activity, R.id.loginEmail));
        login(activity, "owner@example.com", "");
        assertEquals("Password empty", error(activity, R.id.loginPassword));

        // Server answers come asynchronously, so each toast is polled for with waitFor.
        login(activity, "owner@example.com", "wrong");
        waitFor(() -> "Incorrect Email ID/Password".equals(ShadowToast.getTextOfLatestToast()));
        login(activity, "nobody@example.com", "secret");
        waitFor(() -> "User not registered".equals(ShadowToast.getTextOfLatestToast()));

        login(activity, "owner@example.com", "secret");
        waitFor(activity::isFinishing);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(new Preferences(activity).getLogin());
        assertEquals("owner@example.com", new Preferences(activity).getEmail());
    }
}
