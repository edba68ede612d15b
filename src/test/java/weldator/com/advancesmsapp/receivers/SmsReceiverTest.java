/*
 * Builds raw SMS-DELIVER PDUs and passes two of them, from one sender, to SmsReceiver in a single
 * SMS_RECEIVED intent. The test then expects one inbox row and one notification holding the joined
 * body. It follows the notification's content intent into DisplayCompleteSMS_Module.
 */
package weldator.com.advancesmsapp.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;

import weldator.com.AppTestCase;
import weldator.com.advancesmsapp.R;
import weldator.com.advancesmsapp.controllers.activities.DisplayCompleteSMS_Module;

public class SmsReceiverTest extends AppTestCase {

    /**
     * An SMS-DELIVER PDU (3GPP TS 23.040) from a national number, GSM 7-bit text.
     */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are written as swapped semi-octets, padded with F when the count is odd:
        // "5551234" becomes "5551234F" and is written as 0x55, 0x15, 0x32, 0xF4.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00});
        pdu.write(text.length());
        // Each character's code is packed as 7 bits, low bits first. For example, 'S' (0x53) fills
        // 7 bits. Then 'e' (0x65) shifted by 7 gives 0x32D3, so 0xD3 is written and 0x32 stays
        // with 6 bits pending.
        int bits = 0;
        int carry = 0;
        for (char c : text.toCharArray()) {
            carry |= c << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(carry & 0xFF);
                carry >>= 8;
                bits -= 8;
            }
        }
        // Any partial byte left over is flushed. "See you " is 56 bits, exactly 7 bytes, while "at
        // noon" is 49 bits, so its last bit goes out alone.
        if (bits > 0) {
            pdu.write(carry);
        }
        return pdu.toByteArray();
    }

    @Test
    public void incomingSmsIsStoredInTheInboxAsOneMessageAndItsNotificationOpensTheThread() throws Exception {
        makeDefaultSmsApp();
        Intent received = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu("5551234", "See you "), deliverPdu("5551234", "at noon")})
                .putExtra("format", "3gpp");
        new SmsReceiver().onReceive(app, received);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification may be posted after onReceive returns, so the test polls for it before
        // reading the provider.
        waitFor(() -> shadowOf(notifications).size() == 1);
        try (Cursor inbox = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "type = 1", null, null)) {
            assertEquals(1, inbox.getCount());
            inbox.moveToFirst();
            assertEquals("5551234", inbox.getString(inbox.getColumnIndexOrThrow("address")));
            assertEquals("See you at noon", inbox.getString(inbox.getColumnIndexOrThrow("body")));
        }
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("5551234", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See you at noon", notification.extras.getString(Notification.EXTRA_TEXT));

        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        Intent thread = opened[opened.length - 1];
        assertEquals(DisplayCompleteSMS_Module.class.getName(), thread.getComponent().getClassName());
        DisplayCompleteSMS_Module screen = Robolectric.buildActivity(DisplayCompleteSMS_Module.class, thread).setup().get();
        // One list child shows that both parts are displayed as a single message.
        waitFor(() -> ((RecyclerView) screen.findViewById(R.id.activity_dcsm_rv_id)).getChildCount() == 1);
        assertEquals("5551234", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
