/*
 * Static helpers and constants shared across the SMS app. The constants cover the conversations
 * provider URI, permission request codes, a separator string and preference keys. Date helpers
 * format timestamps or the current day and month. Contact helpers query ContactsContract for a
 * number's display name or a contact's photo, and close each cursor before returning. Clipboard
 * helpers read and write plain text. No method keeps state between calls, so they may be called in
 * any order; only the two clipboard methods need a Constant instance.
 */
package weldator.com.advancesmsapp.others;

import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Constant {

    public static final Uri ALL_SMS_URI = Uri.parse("content://sms/conversations");


    /**
     * Request codes are distinct so a permission or activity result callback can tell which
     * request answered.
     */
    public static final int REQUEST_PERMISSION_ALL = 1001;
    public static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1002;
    public static final int DEF_SMS_REQ = 135;

    public static final String MY_SMS_SEPERATOR = "10101011";

    public static final String MY_LIST_KEY = "MY_CONTACT_KEY";
    public static final String STORE_FILE_NAME = "MY_CONTACT_LIST";
    public static final String CONTACT_NUMBER = "contact_number";
    public static final String CONTACT_NAME = "contact_name";

    public static final String SMS_ID = "_id";

    public static final String FROM_SMS_RECIEVER = "from_sms_receiver";


    // date format : type : 0 -short date ---- 1 - medium date  ------------ 2 - long date
    public static String convertTodate(long dateInMilliseconds, int type) {
        // A type other than 0, 1 or 2 leaves the pattern null, and the SimpleDateFormat
        // constructor throws NullPointerException on a null pattern.
        String dateFormat = null;
        if (type == 0)
            dateFormat = "dd/MM/yyyy";
        else if (type == 1)
            dateFormat = "dd/MM/yyyy HH:mm:ss";
        else if (type == 2)
            dateFormat = "dd/MM/yyyy HH:mm:ss SSS";
        // No locale or time zone is set, so the device defaults apply; with UTC, 0 ms and type 1
        // give 01/01/1970 00:00:00.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateInMilliseconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Uses the default locale and the current device time, so an English locale gives a
     * three-letter name such as Mon.
     */
    public static String getDayofWeek() {
        Date date = new Date();
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEE"); // the day of the week abbreviated
        return simpleDateformat.format(date);
    }

    public static int getMonthofYear() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so January returns 0 and December returns 11.
        return calendar.get(Calendar.MONTH);
    }


    public static void setToBOLD(TextView textView) {
        // A null typeface selects the default family in the given style, so any custom font set on
        // the view is replaced.
        textView.setTypeface(null, Typeface.BOLD);
    }

    public static void setToNORMAL(TextView textView) {
        textView.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Returns the display name of the first contact whose number matches, or null when nothing
     * matches or the query yields no cursor.
     */
    public static String fetchContactName(Context context, String phoneNumber)
            throws NullPointerException {
        String contactName = null;

        // Encoding keeps characters such as '+' or spaces in the number inside a single path
        // segment of the lookup URI.
        Uri phoneUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        Cursor c = context.getContentResolver().query(
                phoneUri,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                null,
                null,
                null);

        if (c != null) {
            if (c.moveToFirst()) {
                // Index 0 is DISPLAY_NAME, the only projected column.
                contactName = c.getString(0);
            }

            c.close();
        }
        return contactName;
    }

    /**
     * Returns the contact's stored photo bytes as a stream, or null when there is no cursor, no
     * row or no blob.
     */
    public static InputStream openPhoto(Context context, long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return null;
        }
        // The finally block closes the cursor even on the early return; the stream wraps a byte
        // array already copied out, so it stays readable.
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return new ByteArrayInputStream(data);
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }


    /**
     * Confirms that a photo data row exists for the contact before building the photo URI. Returns
     * null when there is no such row, when the cursor is null or when the query throws.
     */
    public static Uri getPhotoUri(Context context, String contact_id) {
        try {
            ContentResolver cr = context.getContentResolver();
            // The contact id is bound through the ? placeholder, while the photo MIME type is
            // written into the selection as a quoted literal.
            Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID
                            + "=? AND "
                            + ContactsContract.Data.MIMETYPE + "='"
                            + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
                    new String[]{contact_id}, null);
            if (cur != null) {
                if (!cur.moveToFirst()) {
                    cur.close();
                    return null; // no photo
                }
                cur.close();
            } else {
                return null; // error in cursor process
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The parse is only reached once a row matched the id, and the result has the same form as
        // the URI built in openPhoto.
        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contact_id));
        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    /**
     * Replaces the whole clipboard with plain text; unlike the static helpers, this needs an
     * instance.
     */
    public void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }

    public String getClipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // An empty clipboard, or one without text, gives null.
        CharSequence text = clipboard.getText();
        return text != null ? text.toString() : null;
    }

}
