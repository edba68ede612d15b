/*
 * Reads the phone's contacts once when the screen opens and gives the same list to two adapters:
 * ContactsAdapter for the To field's drop-down and ComposeAdapter for a list grouped under
 * first-letter header rows. Every keystroke in the To field goes to ComposeAdapter's filter, so
 * the list follows what is typed. Picking an entry from either adapter starts
 * DisplayCompleteSMS_Module with an sms: URI for that number and closes this screen.
 */
package weldator.com.advancesmsapp.controllers.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AutoCompleteTextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import weldator.com.advancesmsapp.R;
import weldator.com.advancesmsapp.controllers.adapters.ComposeAdapter;
import weldator.com.advancesmsapp.controllers.adapters.ContactsAdapter;
import weldator.com.advancesmsapp.modal.ComposeDto;
import weldator.com.advancesmsapp.modal.Contact;

/**
 * New message: a To field that suggests contacts or the typed number, over the phone's contacts
 * under first-letter headers. Choosing one opens its thread.
 */
public class ComposeSMS_Module extends BaseActivity {
    /**
     * Contact rows take a colour from this table by their row position modulo five. Header rows
     * count toward that position.
     */
    private static final int[] AVATAR_COLORS = {0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFF6A1B9A, 0xFFEF6C00};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_sms);
        List<Contact> contacts = readContacts();
        AutoCompleteTextView to = findViewById(R.id.composeTo);
        to.setAdapter(new ContactsAdapter(this, contacts, contact -> openThread(contact.getNumber())));
        ComposeAdapter composeAdapter = new ComposeAdapter(this, withHeaders(contacts), dto -> openThread(dto.getNumber()));
        RecyclerView list = findViewById(R.id.composeList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(composeAdapter);
        to.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, deletions included, so the list's filter always sees the
                // field's current text.
                composeAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private List<Contact> readContacts() {
        List<Contact> contacts = new ArrayList<>();
        // Sorting by display name keeps contacts with the same first letter next to each other,
        // which withHeaders needs. Each row of this table is one phone number, so a contact with
        // two numbers appears twice.
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME + " ASC");
        // A null cursor gives an empty list, so both adapters start empty instead of failing.
        if (cursor == null) {
            return contacts;
        }
        while (cursor.moveToNext()) {
            // Column 0 is the name and column 1 the number, in the projection's order.
            contacts.add(new Contact(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return contacts;
    }

    /**
     * Adds a header row whenever a contact's first letter differs from the previous one. Example:
     * Anna, Ben, Bob gives the rows A, Anna, B, Ben, Bob. Because only the previous letter is
     * compared, the input must already be sorted by name.
     */
    private List<ComposeDto> withHeaders(List<Contact> contacts) {
        List<ComposeDto> rows = new ArrayList<>();
        String header = null;
        for (Contact contact : contacts) {
            // A contact without a name goes under "#".
            String letter = contact.getName() != null ? contact.getName().substring(0, 1).toUpperCase() : "#";
            if (!letter.equals(header)) {
                header = letter;
                rows.add(new ComposeDto(letter));
            }
            // rows.size() is read after any header has been added. In the example, Anna takes
            // colour 1, Ben colour 3 and Bob colour 4.
            rows.add(new ComposeDto(contact.getName(), contact.getNumber(), AVATAR_COLORS[rows.size() % AVATAR_COLORS.length]));
        }
        return rows;
    }

    private void openThread(String number) {
        // The number goes in as the scheme-specific part of an sms: URI. finish() removes the
        // compose screen, so Back from the thread does not return to it.
        startActivity(new Intent(this, DisplayCompleteSMS_Module.class).setData(Uri.fromParts("sms", number, null)));
        finish();
    }
}
