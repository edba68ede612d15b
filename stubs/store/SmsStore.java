// Stand-in for Android's SMS store (authority "sms"), for tests and local runs only.
// Backed by an in-memory SQLite database; register it under Robolectric with
// Robolectric.buildContentProvider(SmsStore.class).create("sms").
package store;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SmsStore extends ContentProvider {

    private static final Uri BASE = Uri.parse("content://sms");
    private static final String CONVERSATIONS =
            "SELECT m.thread_id AS thread_id, MAX(m.date) AS date, COUNT(*) AS msg_count,"
            + " (SELECT body FROM sms WHERE thread_id = m.thread_id"
            + " ORDER BY date DESC, _id DESC LIMIT 1) AS snippet"
            + " FROM sms AS m GROUP BY m.thread_id";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " thread_id INTEGER, address TEXT, body TEXT, date INTEGER, type INTEGER,"
                        + " status INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String order = TextUtils.isEmpty(sortOrder) ? "date DESC" : sortOrder;
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor;
        if (isConversations(uri)) {
            cursor = db.query("(" + CONVERSATIONS + ")", projection, selection, selectionArgs,
                    null, null, order);
        } else {
            cursor = db.query("sms", projection, where(uri, selection), whereArgs(uri, selectionArgs),
                    null, null, order);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!uri.getPathSegments().isEmpty()) {
            throw new IllegalArgumentException("SmsStore cannot insert into " + uri);
        }
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        Uri inserted;
        synchronized (this) {
            SQLiteDatabase db = helper.getWritableDatabase();
            if (!row.containsKey("thread_id")) {
                // A message joins the thread of an earlier message from the same address, else
                // gets the highest thread_id plus one; Android takes the id from its shared
                // threads table instead.
                row.put("thread_id", threadIdFor(db, row.getAsString("address")));
            }
            if (row.get("date") == null) {
                row.put("date", System.currentTimeMillis());
            }
            long id = db.insertOrThrow("sms", null, row);
            inserted = ContentUris.withAppendedId(BASE, id);
        }
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return change(uri, selection, selectionArgs,
                (db, where, args) -> db.update("sms", values, where, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return change(uri, selection, selectionArgs, (db, where, args) -> db.delete("sms", where, args));
    }

    private interface Change {
        int apply(SQLiteDatabase db, String where, String[] args);
    }

    /** Applies an update or delete, then notifies observers of each row it touched. */
    private int change(Uri uri, String selection, String[] selectionArgs, Change change) {
        List<Long> ids;
        int count;
        synchronized (this) {
            SQLiteDatabase db = helper.getWritableDatabase();
            String where = where(uri, selection);
            String[] args = whereArgs(uri, selectionArgs);
            ids = affectedIds(db, where, args);
            count = ids.isEmpty() ? 0 : change.apply(db, where, args);
        }
        notifyEach(ids);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives no MIME type, unlike Android's provider, which names one for its SMS URIs.
        return null;
    }

    private static boolean isConversations(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() == 1 && segments.get(0).equals("conversations");
    }

    /** The WHERE clause for content://sms or content://sms/<id>, AND-ed with the caller's. */
    private static String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return selection;
        }
        // Box paths such as inbox, sent or draft throw here, while Android's provider answers them
        // as filtered views of the same messages.
        if (segments.size() != 1 || !TextUtils.isDigitsOnly(segments.get(0))) {
            throw new IllegalArgumentException("SmsStore does not know " + uri);
        }
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    /** The arguments of where(): the row id of content://sms/<id> first, then the caller's. */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>(uri.getPathSegments());
        if (selectionArgs != null) {
            args.addAll(List.of(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private static long threadIdFor(SQLiteDatabase db, String address) {
        if (address != null) {
            try (Cursor c = db.rawQuery("SELECT thread_id FROM sms WHERE address = ? LIMIT 1",
                    new String[]{address})) {
                if (c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
            }
        }
        try (Cursor c = db.rawQuery("SELECT COALESCE(MAX(thread_id), 0) + 1 FROM sms", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static List<Long> affectedIds(SQLiteDatabase db, String where, String[] args) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query("sms", new String[]{"_id"}, where, args, null, null, null)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }

    private void notifyEach(List<Long> ids) {
        Context context = getContext();
        for (long id : ids) {
            context.getContentResolver().notifyChange(ContentUris.withAppendedId(BASE, id), null);
        }
    }
}
