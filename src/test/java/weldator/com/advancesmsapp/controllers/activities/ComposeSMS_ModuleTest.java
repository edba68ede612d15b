/*
 * Tests the compose screen. Contacts are inserted before the screen opens, and its list is read as
 * one string per row, the row's visible texts joined with "|". Each test checks what the To field
 * filters and which thread a click opens. The last test follows a typed number through the "Send
 * to" entry into DisplayCompleteSMS_Module and answers its first SMS.
 */
package weldator.com.advancesmsapp.controllers.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import weldator.com.AppTestCase;
import weldator.com.advancesmsapp.R;
import weldator.com.advancesmsapp.controllers.adapters.ContactsAdapter;

public class ComposeSMS_ModuleTest extends AppTestCase {

    /**
     * Inserted out of name order, so the expected rows show that the screen sorts by name.
     */
    private ComposeSMS_Module openWithContacts() {
        addContact("Bob", "5552222");
        addContact("Alice", "5551111");
        addContact("Anna", "5553333");
        return Robolectric.buildActivity(ComposeSMS_Module.class).setup().get();
    }

    /**
     * Only attached children are read, so rows scrolled off screen are not counted.
     */
    private static List<String> rows(ComposeSMS_Module activity) {
        RecyclerView list = activity.findViewById(R.id.composeList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join("|", texts(list.getChildAt(i))));
        }
        return rows;
    }

    private static Intent opened(ComposeSMS_Module activity) {
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Fails unless the click opened the thread screen. The number is then the scheme-specific
        // part, e.g. "5552222" from sms:5552222.
        assertEquals(DisplayCompleteSMS_Module.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    @Test
    public void contactsListUnderLettersFiltersByTheToFieldAndOpensTheChosenThread() {
        ComposeSMS_Module activity = openWithContacts();
        // Each letter header is a row of its own, and every contact row repeats its letter first.
        assertEquals(List.of("A", "A|Alice|5551111", "A|Anna|5553333", "B", "B|Bob|5552222"), rows(activity));

        ((AutoCompleteTextView) activity.findViewById(R.id.composeTo)).setText("bo");
        // Filtering runs asynchronously, and "bo" matches Bob although the case differs.
        waitFor(() -> rows(activity).equals(List.of("B|Bob|5552222")));
        ((RecyclerView) activity.findViewById(R.id.composeList)).getChildAt(0).performClick();
        assertEquals("5552222", opened(activity).getData().getSchemeSpecificPart());
    }

    @Test
    public void contactWithoutANameIsListedAndFoundByItsNumber() {
        addContact(null, "5554444");
        ComposeSMS_Module activity = openWithContacts();
        // A contact without a name comes first, under the "#" header, with an empty name part.
        assertEquals(List.of("#", "a||5554444"), rows(activity).subList(0, 2));
        ((AutoCompleteTextView) activity.findViewById(R.id.composeTo)).setText("4444");
        waitFor(() -> rows(activity).equals(List.of("a||5554444")));
    }

    @Test
    public void typedNumberIsOfferedAsSendToAndItsFirstMessageShowsWithItsResult() throws Exception {
        ComposeSMS_Module activity = openWithContacts();
        ContactsAdapter adapter = (ContactsAdapter) ((AutoCompleteTextView) activity.findViewById(R.id.composeTo)).getAdapter();
        // A number that matches no contact leaves exactly one item, the "Send to" entry.
        adapter.getFilter().filter("5559999");
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("Send to", adapter.getFirstFilteredItem().getName());

        // The item view is built straight from the adapter rather than from a shown drop-down.
        adapter.getView(0, null, new FrameLayout(activity)).performClick();
        Intent thread = opened(activity);
        assertEquals("5559999", thread.getData().getSchemeSpecificPart());

        DisplayCompleteSMS_Module screen = Robolectric.buildActivity(DisplayCompleteSMS_Module.class, thread).setup().get();
        RecyclerView messages = screen.findViewById(R.id.activity_dcsm_rv_id);
        ((EditText) screen.findViewById(R.id.activity_dcsm_et_id1)).setText("First words");
        screen.findViewById(R.id.activity_dcsm_tb_send_iv_id).performClick();
        answerLastSms(Activity.RESULT_OK);
        // The sent row shows the body first and the send result last.
        waitFor(() -> messages.getChildCount() == 1 && String.join("|", texts(messages.getChildAt(0))).endsWith("|Sent"));
        assertEquals("First words", texts(messages.getChildAt(0)).get(0));
    }
}
