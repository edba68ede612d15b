/*
 * Tests the main screen: the permission and default-SMS-app requests at start, the conversation
 * list built from stored messages and contacts, search, and deletion. Most tests first make the
 * app the default SMS app and store two threads, one for a contact's number and one for a bare
 * number. Each attached row is then read as its visible texts joined by "|".
 */
package weldator.com.advancesmsapp.controllers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import weldator.com.AppTestCase;
import weldator.com.advancesmsapp.R;
import weldator.com.advancesmsapp.controllers.fragments.FragmentConversation;
import weldator.com.advancesmsapp.controllers.fragments.FragmentDefaultNotSet;
import weldator.com.advancesmsapp.others.Constant;

public class MainActivityTest extends AppTestCase {
    /**
     * One hour in milliseconds, used to date stored messages.
     */
    private static final long HOUR = 3_600_000L;

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.main_activity_rv_id);
    }

    private static List<String> rows(MainActivity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join("|", texts(list.getChildAt(i))));
        }
        return rows;
    }

    private MainActivity startWithTwoThreads() {
        addContact("Alice", "5551111");
        addSms("5551111", "Hello from Alice", System.currentTimeMillis() - 3 * HOUR, 1, -1);
        addSms("5552222", "This text is longer than twenty characters", System.currentTimeMillis(), 1, -1);
        // Set before start, so the activity opens on the conversation list rather than the
        // default-app request.
        makeDefaultSmsApp();
        MainActivity activity = start();
        waitFor(() -> list(activity).getChildCount() == 2);
        return activity;
    }

    @Test
    public void startAsksForPermissionsAndToBeDefaultThenShowsConversations() {
        MainActivity activity = start();
        // Not yet the default app, so it asks for its permissions and shows the default-app
        // fragment.
        assertEquals(Constant.REQUEST_PERMISSION_ALL, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(shown(activity) instanceof FragmentDefaultNotSet);

        activity.findViewById(R.id.setDefault).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constant.DEF_SMS_REQ, request.requestCode);
        // The button starts the role request Intent for a result, tagged DEF_SMS_REQ.
        assertEquals("android.app.role.action.REQUEST_ROLE", request.intent.getAction());

        makeDefaultSmsApp();
        // The default package is set before the OK result is delivered, and the conversation
        // fragment must then appear.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitFor(() -> shown(activity) instanceof FragmentConversation);
    }

    @Test
    public void conversationListShowsOneRowPerThreadNewestFirstAndTakesNewMessages() {
        // A second, older message on Alice's number, which must not add a row of its own.
        addSms("5551111", "Earlier", System.currentTimeMillis() - 4 * HOUR, 2, 0);
        MainActivity activity = startWithTwoThreads();
        // An unknown number shows as itself. The body is cut after 20 characters, "This text is
        // longer ", plus "...", and a message from now reads "Just Now".
        assertEquals("5552222|This text is longer ...|Just Now", rows(activity).get(0));
        // A known number shows the contact's name.
        assertTrue(rows(activity).get(1).startsWith("Alice|Hello from Alice|"));

        // Earlier or later this hour, with a minute below ten and not within a minute of now.
        Calendar time = Calendar.getInstance();
        // The new time is at least three minutes from now either way: at minute 5 it becomes 8, at
        // minute 6 it becomes 3.
        int minute = time.get(Calendar.MINUTE) <= 5 ? 8 : 3;
        time.set(Calendar.MINUTE, minute);
        addSms("5553333", "New one", time.getTimeInMillis(), 1, -1);
        waitFor(() -> list(activity).getChildCount() == 3);
        // The new thread goes first, its time shown as the hour and a two-digit minute, e.g.
        // "14:08" for a message stamped at 14:08.
        assertEquals("5553333|New one|" + time.get(Calendar.HOUR_OF_DAY) + ":0" + minute, rows(activity).get(0));
    }

    @Test
    public void searchFiltersByNameOrNumberAndClearingRestores() {
        MainActivity activity = startWithTwoThreads();
        // Opening the search action puts a SearchView in the window, found by walking the decor
        // view.
        activity.findViewById(R.id.action_search).performClick();
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);

        // Matching ignores case and works on the shown name.
        search.setQuery("ALICE", true);
        waitFor(() -> list(activity).getChildCount() == 1);
        assertTrue(rows(activity).get(0).contains("Alice"));
        // Part of a number also matches.
        search.setQuery("2222", true);
        waitFor(() -> rows(activity).size() == 1 && rows(activity).get(0).contains("5552222"));

        // An empty query brings back both threads.
        search.setQuery("", false);
        waitFor(() -> list(activity).getChildCount() == 2);
    }

    @Test
    public void deletingAConversationNeedsTheDefaultAppAndYesAndDeletesItsMessages() {
        MainActivity activity = startWithTwoThreads();
        // The second row is Alice's thread, the older one.
        list(activity).getChildAt(1).performLongClick();
        chooseDelete();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list(activity).getChildCount() == 1);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // Only the other thread's message is left in the provider.
        try (Cursor left = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, left.getCount());
            left.moveToFirst();
            assertEquals("5552222", left.getString(left.getColumnIndexOrThrow("address")));
        }

        // Once another package is the default SMS app, deletion is refused with a toast and the
        // list keeps its row.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("other.sms.app");
        list(activity).getChildAt(0).performLongClick();
        chooseDelete();
        assertEquals("Please make SMS Gateway as default app and try again", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }

    private static void chooseDelete() {
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 0, 0);
        // Idles so that the dialog opened by the choice exists before the caller reads the latest
        // dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that checks the view before its children and returns the first match in
     * child order, or null if none matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
