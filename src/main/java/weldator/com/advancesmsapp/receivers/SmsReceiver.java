package weldator.com.advancesmsapp.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.core.app.NotificationCompat;

import weldator.com.advancesmsapp.R;
import weldator.com.advancesmsapp.controllers.activities.DisplayCompleteSMS_Module;
import weldator.com.advancesmsapp.modal.SmsProvider;
import weldator.com.sender.SendSmsUtils;

/**
 * Saves each incoming SMS to the message store, then posts a notification once the insert reports
 * its URI.
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * These fields are set in onReceive and read later by the callback: the last part of the
     * message, for its sender, and the text of all its parts.
     */
    private SmsMessage smsMessage;
    private String messageBody;
    private Context context;

    private SendSmsUtils.SMSUpdateInterface update = new SendSmsUtils.SMSUpdateInterface() {
        @Override
        public void updateUI(int processed, int total) {

        }

        @Override
        public void updateDb(int resultCode) {

        }

        @Override
        public void onInsert(Uri insertUri) {
            String message = messageBody;
            String number = smsMessage.getDisplayOriginatingAddress();

            onPushNotification(context, number, message, insertUri);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        // Only SMS_RECEIVED is handled; any other action is ignored.
        if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {

            // TO GET MSGS DETAILS........
            SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            // getMessagesFromIntent returns one SmsMessage per PDU; one intent is one message, so
            // the parts' texts are joined and saved as one row.
            StringBuilder body = new StringBuilder();
            for (SmsMessage message : msgs) {
                smsMessage = message;
                body.append(message.getDisplayMessageBody());
            }
            messageBody = body.toString();
            if (msgs.length > 0) {
                saveSmsInInbox(context, smsMessage);
            }

        }
    }

    private void saveSmsInInbox(Context context, SmsMessage sms) {

        Bundle data = new Bundle();

        data.putString("sender_no", sms.getDisplayOriginatingAddress());
        data.putString("message", messageBody);
        data.putLong("date", sms.getTimestampMillis());
        // In the Telephony Sms table, type 1 means an inbox message.
        data.putString("type", "1");

        // INSERT SMS INTO DB MANUALLY
        SmsProvider smsProvider =
                new SmsProvider(data.getString("sender_no")
                        , data.getString("message")
                        , "1", 0, "-1");

        new SendSmsUtils(context, update).saveSMSToDB(smsProvider, data);
    }


    void onPushNotification(Context context, String from, String msg, Uri uri) {

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without a NotificationManager no notification is posted.
        if (mNotificationManager == null) return;


        // ANDROID 8 OREO API 26 SDK CHECK
        // Create the NotificationChannel

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API 26
            NotificationChannel channel = getChannel();
            mNotificationManager.createNotificationChannel(channel);
        }

        // Must match the id in getChannel, otherwise the notification targets a channel that was
        // never created.
        String CHANNEL_ID = "SMS_CHANNEL_ID";// The id of the channel.

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_sms_notification_24dp)
                        .setContentTitle(from)
                        .setContentText(msg)
                        .setSound(getSound())
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo));

        mBuilder.setContentIntent(pendingIntent(context, uri));

        // A fixed id means each new SMS replaces the previous notification rather than adding
        // another.
        int mNotificationId = 2345;
        mNotificationManager.notify(mNotificationId, mBuilder.build());

    }

    private Uri getSound() {
        return RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * With request code 0 and FLAG_UPDATE_CURRENT, the newest extras overwrite any earlier pending
     * intent, so a tap opens the latest thread.
     */
    private PendingIntent pendingIntent(Context context, Uri uri) {
        // BACK STACK FOR DISPLAY COMPLETE MSG ----- BY TASK STACK BUILDER
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The parent chain comes from the parentActivityName declared in the manifest for that
        // activity.
        stackBuilder.addParentStack(DisplayCompleteSMS_Module.class);// adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addNextIntent(threadIntent(context, uri));// adds the Intent that starts the Activity to the top of the stack
        // GET THE PENDING INTENT TO CLICK
        return stackBuilder.getPendingIntent
                (0, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    private NotificationChannel getChannel() {
        String CHANNEL_ID = "SMS_CHANNEL_ID";
        String CHANNEL_NAME = "SMS_CHANNEL";
        String CHANNEL_DESCRIPTION = "SMS channel to read sms";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
        channel.setDescription(CHANNEL_DESCRIPTION);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        // Values alternate off and on in milliseconds, starting with a 100 ms pause before the
        // first 200 ms buzz.
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        channel.setShowBadge(false);

        return channel;
    }

    private Intent threadIntent(Context context, Uri uri) {
        Intent intent = new Intent(context, DisplayCompleteSMS_Module.class);
        // The thread screen reads the sender's number from the data, sms:<number>.
        intent.setData(Uri.fromParts("sms", smsMessage.getDisplayOriginatingAddress(), null));
        // TO CHECK FOR DEFAULT APP
        final boolean isSelectedDefault = context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
        intent.putExtra("DEFAULT_SET_RESULT", isSelectedDefault);

        intent.putExtra("msgThreadID", getThreadId(context, uri));
        return intent;
    }

    /**
     * Reads thread_id from the inserted row; returns null when the cursor is null or empty.
     */
    private String getThreadId(Context context, Uri smsUri) {
        Cursor c = context.getApplicationContext().getContentResolver().query(smsUri, null, null,
                null, null);

        if (c != null && c.getCount() != 0) {
            c.moveToFirst();
            String s = c.getString(c.getColumnIndex("thread_id"));
            c.close();
            return s;
        }
        if (c != null) c.close();

        return null;

    }

}
