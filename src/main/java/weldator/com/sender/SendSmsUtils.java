/*
 * Sends text messages singly or as a bulk run, and records each in the platform SMS provider and
 * in the app's log and message tables. A send stores or remembers the message's provider row,
 * registers the sent and delivery receivers, hands the text to SmsManager with one-shot pending
 * intents and sleeps about three seconds per part. The sent result updates that row to complete or
 * failed, writes a log entry and reports progress through SMSUpdateInterface; a delayed fallback
 * logs Sent when no result and no newer send arrived. Bulk runs loop on an io thread and can be
 * paused or stopped between messages.
 */
package weldator.com.sender;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import weldator.com.ApplicationClass;
import weldator.com.advancesmsapp.modal.SmsProvider;
import weldator.com.modem.adapters.ReportAdapter;
import weldator.com.modem.database.SmsData;
import weldator.com.modem.database.SmsLogs;
import weldator.com.modem.fragments.MainFragment;
import weldator.com.utils.SmsLengthCalculator;

public class SendSmsUtils {
    /**
     * Result text the sent receiver compares against to choose the Sent or Failed status for the
     * current item.
     */
    private final String SENT = "Sent";
    /**
     * Appended to unpaid bulk messages; the text before its comma doubles as the marker that
     * prevents a second append.
     */
    private final String demo = " - DEMO Message via Bulk SMS Sender, visit sender.example";
    /**
     * Maps a phone number to its SMS provider row id until the sent result arrives; being keyed by
     * number, a later send to the same number replaces the earlier entry.
     */
    private HashMap<String, Integer> savedId = new HashMap<>();
    /**
     * Messages awaiting a sent result; updateAfterSent removes the first entry whose number
     * matches the result.
     */
    private List<SmsProvider> providers = new ArrayList<>();
    private Context context;
    // Volatile, as the sending thread's pause loop reads what the screen sets.
    private volatile boolean isPause = false, isStop = false;
    private boolean bulkStatus = false;
    /**
     * Progress of the current bulk run, reported through updateUI and getRunningStatus and reset
     * to 0 when the run completes.
     */
    private int totalBulk = 0;
    private SMSUpdateInterface smsUpdate;
    private SmsLengthCalculator charCalculator = new SmsLengthCalculator();
    private int processed = 0;
    // Counts the sends that registered the receivers; a send's fallback acts only if no later one did.
    private final AtomicInteger registrations = new AtomicInteger();
    // Gives each pending intent its own request code, so none is reused with another send's number.
    private final AtomicInteger requestCodes = new AtomicInteger();
    /**
     * Handles each SMS_SENT result: maps the result code to text, marks the current item and the
     * stored provider row, logs the result, reports progress, then unregisters itself.
     */
    private BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("SMS_SENT")) {
                String number;

                // The number extra is set by getIntent; an intent without extras is logged under
                // the text NotFound.
                if (intent.getExtras() != null) {
                    number = intent.getExtras().getString("number");

                } else {
                    number = "NotFound";
                }

                String result;
                // getResultCode is the code the platform set when firing the pending intent; e.g.
                // RESULT_ERROR_NO_SERVICE gives "Failed: No service", and any code not listed
                // gives "Failed: Unknown Error".
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        result = "Sent";
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        result = "Failed: Generic failure";
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        result = "Failed: No service";
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        result = "Failed: Null PDU";
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        result = "Failed: Radio off";
                        break;
                    default:
                        result = "Failed: Unknown Error";
                }

                MainFragment.outString = result;

                if (result.equalsIgnoreCase(SENT)) {
                    setSmsDataStatus("Sent");

                } else {
                    setSmsDataStatus("Failed");
                }

                // Runs before saveSMSLog, so the provider row is updated and its pending entries
                // removed before the log row and current item are written.
                updateAfterSent(number, getResultCode());
                smsUpdate.updateUI(processed, totalBulk);

                saveSMSLog(number, result);
                // The fallback thread in unRegister may already have unregistered it;
                // unregisterReceiver then throws IllegalArgumentException, which is ignored.
                try {
                    context.unregisterReceiver(sentReceiver);
                } catch (IllegalArgumentException e) {

                }
            }
        }
    };
    private SmsManager smsManager;
    /**
     * Maps a delivery report to MainFragment.outString ("Sent." on RESULT_OK, empty otherwise) and
     * unregisters itself after any intent, matching action or not.
     */
    private BroadcastReceiver deliveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("SMS_DELIVERED")) {
                MainFragment.outString = getResultCode() == Activity.RESULT_OK ? "Sent." : "";
            }
            context.unregisterReceiver(deliveryReceiver);
        }
    };
    private SmsData smsData;

    /**
     * Sent results and inserts call smsUpdate, so setUpdater must supply one before anything is
     * sent.
     */
    public SendSmsUtils(Context context) {
        this.context = context;
    }

    public SendSmsUtils(Context context, SMSUpdateInterface smsUpdate) {
        this.context = context;
        this.smsUpdate = smsUpdate;
    }

    public void deleteAll() {
        context.getContentResolver().delete(Telephony.Sms.CONTENT_URI, null, null);
    }

    public void setUpdater(SMSUpdateInterface smsUpdate) {
        this.smsUpdate = smsUpdate;
    }

    private void setSmsDataStatus(String status) {
        if (smsData != null) {
            smsData.setStatus(status);
        }
    }

    /**
     * Needs both a pending provider and a saved id for the number; e.g. if the result arrives
     * before the insert started by sendSingle has stored its id, nothing is updated and the
     * provider stays pending.
     */
    private void updateAfterSent(String number, int resultCode) {
        SmsProvider provider = getByNumber(number);
        Integer id = savedId.get(number);

        if (id != null && provider != null) {
            provider.setId(id);

            // Only RESULT_OK marks the row complete; every other code, including unknown ones,
            // marks it failed.
            if (resultCode == Activity.RESULT_OK) {
                provider.setStatus(Telephony.Sms.STATUS_COMPLETE);

            } else {
                provider.setStatus(Telephony.Sms.STATUS_FAILED);
            }

            saveSMSToDB(provider, getBundle(provider, resultCode));
            smsUpdate.updateDb(resultCode);
            savedId.remove(number);
            providers.remove(provider);
        }
    }

    private SmsProvider getByNumber(String number) {
        for (SmsProvider provider : providers) {
            if (provider.getNumber().equals(number)) {
                return provider;
            }
        }

        return null;
    }

    /**
     * Runs on an io thread: an id above -1 updates that row in the SMS provider, otherwise a new
     * row is inserted and its id recorded; a NullPointerException is printed and swallowed.
     */
    public void saveSMSToDB(SmsProvider smsProvider, Bundle bundle) {
        Completable.fromAction(() -> {
            int errorCode = bundle.getInt("error_code", 0);

            try {
                if (smsProvider.getId() > -1) {
                    update(getContentValue(bundle, errorCode), smsProvider.getId());

                } else {
                    insert(smsProvider, getContentValue(bundle, errorCode));
                }

            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    /**
     * Builds the provider row from a getBundle bundle; the _id entry is not copied, a missing
     * status becomes -1 and a missing date 0.
     */
    private ContentValues getContentValue(Bundle bundle, int errorCode) {

        String number = bundle.getString("sender_no");
        String body = bundle.getString("message");
        String type = bundle.getString("type");
        int status = bundle.getInt("status", -1);
        long date = bundle.getLong("date", 0);

        ContentValues cv = new ContentValues();
        cv.put(Telephony.TextBasedSmsColumns.ADDRESS, number);
        cv.put(Telephony.TextBasedSmsColumns.BODY, body);
        cv.put(Telephony.TextBasedSmsColumns.DATE, date);
        cv.put(Telephony.TextBasedSmsColumns.TYPE, type);
        cv.put(Telephony.TextBasedSmsColumns.STATUS, status);
        cv.put("error_code", errorCode);
        return cv;
    }

    /**
     * Writes a log row, and when the result is for the current item also stores its status as the
     * text before any colon, e.g. "Failed: No service" becomes "Failed" while "Sent" stays "Sent".
     */
    private void saveSMSLog(String number, String result) {
        SmsLogs logs = new SmsLogs();
        logs.setNumber(number);
        logs.setReport(result);
        logs.setTime(System.currentTimeMillis());
        insertData(logs);

        if (smsData != null && number != null && number.equals(smsData.getNumber())) {
            smsData.setStatus(result.split(":")[0]);
            insertSmsData(objToList(smsData), smsUpdate);
        }
    }

    /**
     * Bumps the registration count before registering, so a fallback thread started for an earlier
     * send sees the change and leaves the receivers alone.
     */
    private void register() {
        registrations.incrementAndGet();
        context.registerReceiver(sentReceiver, new IntentFilter("SMS_SENT"));
        context.registerReceiver(deliveryReceiver, new IntentFilter("SMS_DELIVERED"));
    }

    /**
     * Blocks the calling thread: registers the receivers, sends, sleeps, then schedules the
     * fallback; any exception, including an interrupt during the sleep, is printed and the
     * fallback is still scheduled.
     */
    private void sendSMS(String number, String message) {
        register();
        try {
            // A message counted as more than one part is split by SmsManager.divideMessage, and
            // every part gets its own sent and delivery intent for the same number.
            int smsCount = charCalculator.getPartCount(message);

            if (smsCount > 1) {
                ArrayList<String> parts = SmsManager.getDefault().divideMessage(message);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>(parts.size());
                ArrayList<PendingIntent> deliveryIntents = new ArrayList<>(parts.size());
                for (int i = 0; i < parts.size(); i++) {
                    sentIntents.add(getPI("SMS_SENT", number));
                    deliveryIntents.add(getPI("SMS_DELIVERED", number));
                }
                smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, deliveryIntents);
                // Waits 3000 ms per part, e.g. a three-part message waits 9000 ms before the next
                // send.
                Thread.sleep(getSleepTime(parts.size()));

            } else {
                smsManager.sendTextMessage(number, null,
                        message, getPI("SMS_SENT", number), getPI("SMS_DELIVERED", number));

                Thread.sleep(3000);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        unRegister(number);
    }

    /**
     * Packs a provider into the bundle read by getContentValue; _id is added only for stored rows,
     * meaning id above -1.
     */
    private Bundle getBundle(SmsProvider provider, int errorCode) {
        Bundle bundle = new Bundle();
        if (provider.getId() > -1) {
            bundle.putInt(Telephony.Sms._ID, provider.getId());
        }

        bundle.putString("sender_no", provider.getNumber());
        bundle.putString("message", provider.getBody());
        bundle.putLong("date", provider.getDate());
        bundle.putString("type", provider.getType());
        bundle.putInt("status", provider.getStatus());
        bundle.putInt("error_code", errorCode);

        return bundle;
    }

    private PendingIntent getPI(String action, String number) {
        // Mutable, as the platform fills in the result's extras.
        return PendingIntent.getBroadcast(context, requestCodes.incrementAndGet(),
                getIntent(action, number), PendingIntent.FLAG_ONE_SHOT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    private Intent getIntent(String action, String number) {
        Intent intent = new Intent(action);
        intent.putExtra("number", number);

        return intent;
    }

    /**
     * Fallback: 2900 ms after the send's own sleep, and only if no send registered since,
     * unregisters the sent receiver and logs Sent; that log row is written only when the receiver
     * was still registered, since unregisterReceiver throws IllegalArgumentException otherwise.
     */
    private void unRegister(String number) {
        int registration = registrations.get();
        new Thread(() -> {
            try {
                Thread.sleep(2900);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // E.g. in a bulk run the next item registers right after this send returns, so this
            // fallback exits and that item's own fallback takes over.
            if (registration != registrations.get()) {
                return;
            }

            try {
                context.unregisterReceiver(sentReceiver);
                MainFragment.outString = "Sent";
                SmsLogs logs = new SmsLogs();
                logs.setNumber(number);
                logs.setReport("Sent");
                logs.setTime(System.currentTimeMillis());
                insertData(logs);

            } catch (IllegalArgumentException e) {

            }
            try {
                context.unregisterReceiver(deliveryReceiver);
            } catch (IllegalArgumentException e) {

            }
        }).start();
    }

    private void insertData(SmsLogs log) {
        Completable.fromAction(() -> ApplicationClass.database.getSmsLogsDao().insert(log))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    /**
     * Walks the whole list on one io thread; messages go out one after another because each
     * sendSingle call blocks for its sleep.
     */
    private void startSending(SmsManager manager, ReportAdapter adapter) {
        List<SmsData> list = adapter.getDataList();

        Completable.fromAction(() -> {
            for (SmsData data : list) {
                smsData = data;
                // Counted before the pause and stop checks, so a run stopped at its third item
                // reports 3 processed though only two were sent.
                processed++;

                // busy-wait while paused, unless stopped
                while (true) {
                    if (!isPause || isStop) {
                        break;
                    }
                }

                if (isStop) {
                    break;
                }

                this.sendSingle(manager,
                        new SmsProvider(data.getNumber(), data.getText(), "2", Telephony.Sms.STATUS_PENDING, "-1"), data);
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    // Runs on the main thread after the last item or a stop: announces that the
                    // run ended and resets the progress counters; an error leaves them unchanged.
                    @Override
                    public void onComplete() {
                        sendBroadcast(false);
                        totalBulk = 0;
                        processed = 0;
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Inserts all entries on an io thread; progress is reported only when the first entry's id is
     * 0, and a failure shows a toast on the main thread.
     */
    private void insertSmsData(List<SmsData> list, SMSUpdateInterface smsUpdate) {
        Completable.fromAction(() -> ApplicationClass.database.getSmsDataDao().insertAll(list))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onComplete() {
                        if (!list.isEmpty() && list.get(0).getId() == 0) {
                            smsUpdate.updateUI(processed, totalBulk);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        toast();
                    }
                });
    }

    private List<SmsData> objToList(SmsData data) {
        List<SmsData> list = new ArrayList<>();
        list.add(data);

        return list;
    }

    private void toast() {
        Toast.makeText(context, "Data Inserted Error", Toast.LENGTH_SHORT).show();
    }

    /**
     * An empty list returns without broadcasting; otherwise the pause and stop flags are cleared
     * so an earlier stop does not end this run at once.
     */
    public void startBulkSend(SmsManager manager, List<SmsData> list) {
        if (list.isEmpty()) {
            return;
        }

        isStop = false;
        isPause = false;
        totalBulk = list.size();
        sendBroadcast(true);

        ReportAdapter adapter = new ReportAdapter(context, list);

        startSending(manager, adapter);
    }

    /**
     * Progress as {processed, total}, e.g. {2, 5} while the second of five is in flight, and {0,
     * 0} after a run completes.
     */
    public int[] getRunningStatus() {
        return new int[]{processed, totalBulk};
    }

    public boolean getIfPaused() {
        return isPause;
    }

    /**
     * Sends a local BULK_SMS_RECEIVER broadcast with BULK_RUNNING, true at the start of a run and
     * false once it completes.
     */
    private void sendBroadcast(boolean isRunning) {
        bulkStatus = isRunning;
        Intent intent = new Intent("BULK_SMS_RECEIVER");
        intent.putExtra("BULK_RUNNING", bulkStatus);
        Log.e("sendingBulkBroadcast", bulkStatus + "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void saveAllSMS(List<SmsData> list, SMSUpdateInterface listener) {
        insertSmsData(list, listener);
    }

    /**
     * Makes data the current item, then appends the demo suffix to an unpaid message whose body
     * lacks the marker, so a resent body is not suffixed twice.
     */
    public void sendSingle(SmsManager smsManager, SmsProvider provider, SmsData data) {
        this.smsData = data;
        this.smsManager = smsManager;

        // unpaid messages get the demo suffix appended once
        if (!provider.getBody().contains(demo.trim().split(",")[0]) && !data.getPaid()) {
            provider.setBody(provider.getBody() + demo);
        }

        sendSingle(smsManager, provider);
    }

    /**
     * A provider with id -1 is saved asynchronously and its id reaches savedId only when that
     * insert finishes; a stored provider has its id recorded at once. The send then runs on this
     * thread.
     */
    public void sendSingle(SmsManager smsManager, SmsProvider provider) {
        this.smsManager = smsManager;
        providers.add(provider);

        if (provider.getId() == -1) {
            saveSMSToDB(provider, getBundle(provider, 0));
        } else {
            savedId.put(provider.getNumber(), provider.getId());
        }

        sendSMS(provider.getNumber(), provider.getBody());
    }

    public boolean getBulkStatus() {
        return bulkStatus;
    }

    private void update(ContentValues values, int id) {
        Log.e("SavingSms", "updating");
        context.getContentResolver().update(
                Telephony.Sms.CONTENT_URI, values, Telephony.Sms._ID + "=" + id, null);
    }

    /**
     * Runs on the saveSMSToDB io thread; passes the new uri to onInsert, records the id by number
     * and sets it on the same provider object in the pending list.
     */
    private void insert(SmsProvider provider, ContentValues values) {
        Log.e("SavingSms", "inserting");
        Uri uri = context.getContentResolver().insert(
                Telephony.Sms.CONTENT_URI, values
        );

        int id = getId(uri);
        smsUpdate.onInsert(uri);

        savedId.put(provider.getNumber(), id);

        if (providers.size() > 0) {
            providers.get(providers.indexOf(provider)).setId(id);
        }
    }

    /**
     * Reads the _id of the newest row by date under the uri, or -1 when the query gives no cursor
     * or no rows.
     */
    private int getId(Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri,
                null,
                null,
                null,
                Telephony.Sms.DATE + " DESC");

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            return -1;
        }

        cursor.moveToFirst();

        int id = cursor.getInt(cursor.getColumnIndex(Telephony.Sms._ID));

        cursor.close();

        return id;
    }

    /**
     * Takes effect when the sending thread next reaches the pause check, that is between messages.
     */
    public void pauseSending(boolean state) {
        isPause = state;
    }

    public void stopSending() {
        isStop = true;
    }

    private long getSleepTime(int smsCount) {
        return smsCount * 3000;
    }

    /**
     * Callbacks from the send path: onInsert after a provider row is inserted, updateUI with
     * progress after each sent result and qualifying data insert, updateDb with the result code
     * after a row update.
     */
    public interface SMSUpdateInterface {
        void onInsert(Uri uri);

        void updateUI(int processed, int total);

        void updateDb(int resultCode);
    }
}
