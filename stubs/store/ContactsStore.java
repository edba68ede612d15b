// Stand-in for Android's contacts store (authority "com.android.contacts"), for tests and
// local runs only. Keeps contacts in memory; register it under Robolectric with
// Robolectric.buildContentProvider(ContactsStore.class).create("com.android.contacts").
package store;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Keeps phone contacts in an in-memory list, with ids counting up from 1 and access synchronized.
 * A query on the Phone URI returns every contact, sorted by name only when the sort order starts
 * with display_name. A query on the PhoneLookup filter URI matches numbers with
 * PhoneNumberUtils.compare. Unlike Android's contacts provider, this stub ignores selection, and
 * update and delete change nothing and return 0. Columns it does not hold come back null.
 */
public class ContactsStore extends ContentProvider {

    private static final Uri PHONES = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    private static final Uri LOOKUP = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
    private static final String[] PHONE_COLUMNS = {"_id", "contact_id", "display_name", "data1"};
    private static final String[] LOOKUP_COLUMNS = {"_id", "display_name", "number"};

    private record Contact(long id, String name, String number) {}

    private final List<Contact> contacts = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (!isPhones(uri) || values == null) {
            return null;
        }
        Contact contact = new Contact(nextId++, values.getAsString("display_name"),
                values.getAsString("data1"));
        contacts.add(contact);
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (isPhones(uri)) {
            List<Contact> rows = new ArrayList<>(contacts);
            if (sortOrder != null
                    && sortOrder.trim().toLowerCase(Locale.ROOT).startsWith("display_name")) {
                rows.sort(Comparator.comparing(Contact::name,
                        Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
            }
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : PHONE_COLUMNS);
            for (Contact c : rows) {
                addRow(cursor, PHONE_COLUMNS, c.id(), c.id(), c.name(), c.number());
            }
            return cursor;
        }
        if (isLookup(uri)) {
            String number = uri.getLastPathSegment();
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : LOOKUP_COLUMNS);
            for (Contact c : contacts) {
                if (c.number() != null && PhoneNumberUtils.compare(c.number(), number)) {
                    addRow(cursor, LOOKUP_COLUMNS, c.id(), c.name(), c.number());
                }
            }
            return cursor;
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static boolean isPhones(Uri uri) {
        return PHONES.getAuthority().equals(uri.getAuthority())
                && PHONES.getPathSegments().equals(uri.getPathSegments());
    }

    private static boolean isLookup(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return LOOKUP.getAuthority().equals(uri.getAuthority())
                && segments.size() == 2
                && segments.get(0).equals(LOOKUP.getLastPathSegment());
    }

    /** Adds one row in the cursor's column order; columns this store does not have are null. */
    private static void addRow(MatrixCursor cursor, String[] names, Object... values) {
        List<String> known = Arrays.asList(names);
        String[] columns = cursor.getColumnNames();
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            int at = known.indexOf(columns[i]);
            row[i] = at < 0 ? null : values[at];
        }
        cursor.addRow(row);
    }
}
