/*
 * Shows one SMS thread for the number carried in the launching intent's data URI, and lets the
 * user reply, retry a failed message or place a call. onCreate must resolve the number and thread
 * id first (initToolbar), since the title, the thread query and sending all use them. It then
 * loads the thread on a background thread and streams each message into conversationList, which
 * the adapter renders. Sends go through sendUtil; its callback uses sendingId to mark the pending
 * item Sent or Failed. New rows, reported by sendUtil's inserts or by the content observer
 * registered in onResume, are appended unless their id is already in the list.
 */
package weldator.com.advancesmsapp.controllers.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import weldator.com.advancesmsapp.R;
import weldator.com.advancesmsapp.controllers.adapters.ConversationAdapter;
import weldator.com.advancesmsapp.modal.ContactConversation;
import weldator.com.advancesmsapp.modal.SmsProvider;
import weldator.com.advancesmsapp.others.Constant;
import weldator.com.sender.SendSmsUtils;

/**
 * Shows the complete SMS conversation with one contact and lets the user reply or call.
 */
public class DisplayCompleteSMS_Module extends BaseActivity {
    private RecyclerView recyclerView;
    private ConversationAdapter adapter;
    /**
     * Set in initToolbar from the first SMS row whose address equals the contact number; empty
     * string when that number has no messages.
     */
    private String threadId;
    private EditText editText;
    private ImageView send_btn,call_btn;
    private TextView msg_counter_tv ;
    private LinearLayout sim1, sim2;

    private String contactNumber;
    private String contactName;
    private SubscriptionManager subsManager;
    /**
     * Starts empty and is replaced by setSimInfo; sim1 and sim2 index it at 0 and 1, and simSlot
     * treats a null list as slot 1.
     */
    private List<SubscriptionInfo> simInfo = new ArrayList<>();
    private List<ContactConversation> conversationList = new ArrayList<>();
    /**
     * Id of the message being sent: "-1" for a newly typed message, in which case updateDb changes
     * the last list item, otherwise the id of a retried message.
     */
    private String sendingId;
    /**
     * Bound to a main-looper Handler, so onChange runs on the UI thread, the same thread that
     * mutates conversationList and the adapter.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

        @SuppressWarnings("deprecation")
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Change URIs containing "raw" are ignored; any other changed URI is queried for the
            // newest row from this contact.
            if (uri.toString().contains("raw")) {
                return;
            }
            getNewSms(uri);
        }
    };

    /**
     * Emits every row of the thread, oldest first, then completes. When the query returns a null
     * cursor it returns without calling onComplete, so the subscriber never runs notifyAdapter.
     */
    private void getConversation(ObservableEmitter<ContactConversation> emitter) {
        String selection = "thread_id=" + threadId;
        Cursor cursor = getContentResolver().query(Uri.parse("content://sms"), null, selection, null, "date ASC");
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            do {
                ContactConversation cnv = getConversationObj(cursor);
                emitter.onNext(cnv);
            } while (cursor.moveToNext());
        }
        cursor.close();
        emitter.onComplete();
    }

    /**
     * * getting conversation object
     * @param cursor db point
     * @return new conversation obj
     */
    private ContactConversation getConversationObj(Cursor cursor) {
        // The date column is epoch milliseconds; it is kept raw for the model and also formatted
        // through Constant.convertTodate with mode 1.
        long time = cursor.getLong(cursor.getColumnIndex("date"));
        ContactConversation cnv = new ContactConversation(cursor.getString(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("body")), time,
                Constant.convertTodate(time, 1));
        // The SMS type picks the bubble side and a label stored through setSim. Inbox rows become
        // received bubbles labelled with the 1-based SIM slot. Failed and sent rows become sent
        // bubbles labelled from their status. Any other type sets neither.
        switch (cursor.getInt(cursor.getColumnIndex("type"))) {
            case Telephony.Sms.MESSAGE_TYPE_INBOX:
                cnv.setViewType(ConversationAdapter.RECEIVED_VIEW);
                try {
                    // The sim_id column may be absent or non-numeric; any exception there,
                    // including the NumberFormatException from simSlot, falls back to slot "1".
                    cnv.setSim(simSlot(cursor.getString(cursor.getColumnIndex("sim_id"))) + "");
                } catch (Exception e) {
                    cnv.setSim("1");
                }

                break;
            case Telephony.Sms.MESSAGE_TYPE_FAILED:
                cnv.setViewType(ConversationAdapter.SENT_VIEW);
                cnv.setSim("Failed");

                break;
            case Telephony.Sms.MESSAGE_TYPE_SENT:
                cnv.setViewType(ConversationAdapter.SENT_VIEW);
                switch (cursor.getInt(cursor.getColumnIndex("status"))) {
                    // None and pending give an empty label, so no delivery state is recorded for
                    // them.
                    case Telephony.Sms.STATUS_NONE:
                    case Telephony.Sms.STATUS_PENDING:
                        cnv.setSim("");
                        break;
                    case Telephony.Sms.STATUS_COMPLETE:
                        cnv.setSim("Sent");
                        break;
                    case Telephony.Sms.STATUS_FAILED:
                        cnv.setSim("Failed");
                        break;
                }
                break;
        }
        return cnv;
    }

    /**
     * * get sim slot
     * @param id id of sim slot
     * @return sim slot
     */
    private int simSlot(String id) {
        if (simInfo == null) {
            return 1;
        } else {
            for (SubscriptionInfo subscriptionInfo : simInfo) {
                if (Integer.parseInt(id) == subscriptionInfo.getSubscriptionId()) {
                    return subscriptionInfo.getSimSlotIndex() + 1;
                }
            }
        }
        return 1;
    }

    /**
     * * get thread id using contact number
     * @param contactNumber no
     * @return thread id
     */
    private String getThreadId(String contactNumber) {
        // Exact match on the address column, so a number stored in another format (with or without
        // a country prefix) finds no rows and yields "".
        Cursor smsForAddress = getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{Telephony.Sms.THREAD_ID}, Telephony.Sms.ADDRESS + " = ?", new String[]{contactNumber}, null);
        if ((smsForAddress == null) || (smsForAddress.getCount() == 0)) {
            if (smsForAddress != null) smsForAddress.close();
            return "";
        }
        smsForAddress.moveToFirst();
        String val = smsForAddress.getString(0);
        smsForAddress.close();
        return val;
    }

    /**
     * back ground task for displaying conversation....
     */
    @SuppressLint("CheckResult")
    private void backGroundTask() {
        // subscribeOn runs the query on a new thread, and observeOn delivers onNext and onComplete
        // on the main thread. That makes the list additions and notifyItemInserted calls happen
        // where the RecyclerView expects them.
        Observable.<ContactConversation>create(emitter -> getConversation(emitter))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Observer<ContactConversation>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(ContactConversation cnv) {
                        conversationList.add(cnv);
                        adapter.notifyItemInserted(conversationList.size()-1);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() { notifyAdapter(); }
                });

    }

    /**
     * Posted with runOnUiThread so the sendUtil callbacks can call it from any thread. It scrolls
     * to the last item, then refreshes every row.
     */
    private void notifyAdapter() {
       runOnUiThread(()->{
           recyclerView.scrollToPosition(conversationList.size() -1);
           adapter.notifyDataSetChanged();
       });
    }

    private ConversationAdapter.SmsClick smsClick = new ConversationAdapter.SmsClick() {
        @Override
        public void onSmsClick(int pos) { }

        @Override
        public void onRetry(int pos) {
            ContactConversation cnv = conversationList.get(pos);
            cnv.setSim("Sending");
            sendSMS(cnv.getBody(), -1,cnv.getId());
            adapter.notifyItemChanged(pos);
            toast("Sending");
        }
    };

    private void initRecycler() {
        recyclerView = findViewById(R.id.activity_dcsm_rv_id);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps the newest messages at the bottom next to the input.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ConversationAdapter(this, conversationList,smsClick);
        recyclerView.setAdapter(adapter);
    }

    private void initListeners() {
        send_btn.setOnClickListener(v -> sendSMS(editText.getText().toString(), -1,"-1"));
        call_btn.setOnClickListener(v -> callContact());
        // Each button uses the subscription in that slot of simInfo; sendSMS refreshes the list
        // before it makes these buttons visible.
        sim1.setOnClickListener(v -> sendSMS(editText.getText().toString(), simInfo.get(0).getSubscriptionId(),"-1"));
        sim2.setOnClickListener(v -> sendSMS(editText.getText().toString(), simInfo.get(1).getSubscriptionId(),"-1"));
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the plain character count. Clearing the text also hides the
                // SIM chooser.
                msg_counter_tv .setText(charCount(s.toString()));
                if (s.length() == 0) {
                    sim1.setVisibility(View.GONE);
                    sim2.setVisibility(View.GONE);
                }
            }

            @Override public void afterTextChanged(Editable s) { }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_complete_sms__module);
        // The callback is registered before any send can start, so every result reaches
        // smsCallBack.
        sendUtil.setUpdater(smsCallBack);
        initToolbar();
        initRecycler();
        init();
        initListeners();
        // Needs threadId from initToolbar and the adapter from initRecycler, which is why it runs
        // after both.
        backGroundTask();
        setSimInfo();
    }

    /**
     * * sending sms
     * @param msg message
     * @param subscriptionId subscription id of the chosen SIM, or -1 for the default SIM
     * @param id id of this sms
     */
    private void sendSMS(String msg, int subscriptionId,String id) {
        // Empty or null text stops the send and flags the input field.
        if (!validate(msg)) return;
        // A default-SIM send on a phone with two or more active SIMs refreshes simInfo and shows
        // the chooser, but this message still goes out on the default SIM. simCount returns -1
        // without permission, so no chooser appears then.
        if (subscriptionId == -1 && subsManager != null) {
            if (simCount() > 1) {
                setSimInfo();
                sim1.setVisibility(View.VISIBLE);
                sim2.setVisibility(View.VISIBLE);
            }
        }

        // Recorded before sending so updateDb knows which list item the result belongs to.
        sendingId = id;
        // -1 selects SmsManager.getDefault(); any other value selects the manager for that
        // subscription. The message is handed over as pending and tagged with its id.
        sendUtil.sendSingle(subscriptionId == -1 ? SmsManager.getDefault() : SmsManager.getSmsManagerForSubscriptionId(subscriptionId), new SmsProvider(contactNumber, msg, "2", Telephony.Sms.STATUS_PENDING,id));
        editText.setText("");
    }

    /**
     * initialize everything
     */
    private void init() {
        send_btn = findViewById(R.id.activity_dcsm_tb_send_iv_id);
        editText = findViewById(R.id.activity_dcsm_et_id1);
        msg_counter_tv = findViewById(R.id.activity_dcsm_counter_tv_id);
        TextView title = findViewById(R.id.toolbar_title);
        call_btn = findViewById(R.id.activity_dcsm_tb_call_iv_id);
        sim1 = findViewById(R.id.sim1);
        sim2 = findViewById(R.id.sim2);
        // Used by simCount and setSimInfo, both of which run only after init.
        subsManager = SubscriptionManager.from(this);
        if (contactName != null) {
            title.setText(contactName);
        } else {
            title.setText(contactNumber);
        }

    }

    private void setSimInfo() {
        try {
            // Without the phone-state permission this throws SecurityException, and simInfo keeps
            // its previous value.
            simInfo = subsManager.getActiveSubscriptionInfoList();
        } catch (SecurityException e) {
        }
    }

    private final SendSmsUtils.SMSUpdateInterface smsCallBack = new SendSmsUtils.SMSUpdateInterface() {
        @Override
        public void updateUI(int processed, int total) { }

        @Override
        public void updateDb(int resultCode) {
           // "-1" means a new message, which is assumed to be the newest list item; otherwise the
           // retried message is looked up by id. RESULT_OK marks it Sent, any other code marks it
           // Failed.
           ContactConversation cnv = "-1".equals(sendingId) ? getLast() : byId(sendingId);
           if(cnv == null) return;
            if (resultCode == Activity.RESULT_OK)
                cnv.setSim("Sent");
            else
                cnv.setSim("Failed");
             notifyAdapter();
        }

        @Override
        public void onInsert(Uri uri) {
            // Posted to the UI thread because getNewSms changes conversationList.
            runOnUiThread(() -> getNewSms(uri));
        }
    };


    private void getNewSms(Uri smsUri) {
        // The address filter limits results to this contact, so a change on another contact's URI
        // returns no rows and adds nothing. Newest first, so only the first row is read.
        Cursor query = getContentResolver().query(smsUri, null, "address = ?", new String[]{contactNumber}, "date DESC");
        if (query != null && query.getCount() != 0) {
            query.moveToFirst();
            ContactConversation cnv  = getConversationObj(query);
            // Both onInsert and the content observer can report the same row; the id check keeps
            // it from being added twice.
            if(byId(cnv.getId()) == null){
                conversationList.add(cnv);
                notifyAdapter();
            }
        }
        if (query != null) query.close();
    }

    /**
     * * initialize toolbar
     */
    private void initToolbar() {
        try {
            // The data URI is split at ":" and the part after it is URL-decoded, e.g.
            // "smsto:%2B15551234" becomes "+15551234". Missing data or a missing colon throws, is
            // caught below, and leaves the number, name and threadId null.
            String decodedNum = URLDecoder.decode(Objects.requireNonNull(getIntent().getData()).toString().split(":")[1],
                    StandardCharsets.UTF_8.displayName());
            String contactName = Constant.fetchContactName(this, decodedNum);
            this.contactNumber = decodedNum;
            this.contactName = contactName;
            TextView title = findViewById(R.id.toolbar_title);
            if (contactName != null && !contactName.isEmpty()) {
                title.setText(contactName);
            } else {
                title.setText(contactNumber);
            }
            threadId = getThreadId(contactNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search by message id; returns null when no item matches.
     */
    private ContactConversation byId(String id){
        for (ContactConversation cnv : conversationList) {
            if (cnv.getId().equals(id)) return cnv;
        }
        return null;
    }

    private ContactConversation getLast(){
        try{
            // Returns null on an empty list instead of throwing.
            return conversationList.get(conversationList.size()-1);
        }catch(IndexOutOfBoundsException e){
            return null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        newSmsObserver();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * * registering new sms observer
     */
    private void newSmsObserver() {
        // Unregistering first keeps a single registration across repeated onResume calls.
        getContentResolver().unregisterContentObserver(contentObserver);
        getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, contentObserver);
    }

    @Override
    protected void onPause() {
        // Hides the SIM chooser when leaving the screen, so it reappears only after another
        // default send.
        if (sim1.getVisibility() == View.VISIBLE && sim2.getVisibility() == View.VISIBLE) {
            sim1.setVisibility(View.GONE);
            sim2.setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Balances the registration made in onResume.
        getContentResolver().unregisterContentObserver(contentObserver);
        super.onDestroy();
    }

    /**
     * * method to validate sms
     * @param msg msg
     * @return boolean values
     */
    private boolean validate(String msg) {
        // TextUtils.isEmpty rejects null and "", but text made only of spaces passes.
        if (TextUtils.isEmpty(msg)) {
            editText.setError("Invalid");
            editText.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * * Method to call a contact number
     */
    private void callContact() {
        // With CALL_PHONE granted and a number matching Patterns.PHONE, it toasts the name and
        // starts ACTION_CALL. Without the permission it shows a rationale toast when the system
        // asks for one, otherwise it requests the permission.
        String[] callPermission = {Manifest.permission.CALL_PHONE};
        if (checkPermissions(callPermission)) {
            if (isValidMobile(contactNumber)) {
                toast(getString(R.string.calling) + callingName());
                // Checked again right before startActivity, which throws for ACTION_CALL when the
                // permission is absent.
                if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contactNumber));
                    startActivity(intent);
                }
            } else {
                toast(getString(R.string.invalid_num));
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                toast("Permission required to make calls");
            } else {
                requestPermission(callPermission, Constant.MY_PERMISSIONS_REQUEST_CALL_PHONE);
            }
        }
    }

    private String callingName() {
        if (contactName != null) {
            return contactName;
        } else {
            return contactNumber;
        }
    }

    /**
     * * count msg length
     * @param msg msg
     * @return length
     */
    private String charCount(String msg) {
        // Returns the length as text, e.g. "hello" gives "5".
        return (msg.length() + "");
    }

    /**
     * * get how many sim on ur phone
     * @return number of active SIMs, or -1 when the phone state permission is missing
     */
    private int simCount() {
        // Requests READ_PHONE_STATE with code 450 when it is missing and returns -1 in that case.
        String[] phoneStatePermission = {Manifest.permission.READ_PHONE_STATE};
        if (checkPermissions(phoneStatePermission)) {
            return subsManager.getActiveSubscriptionInfoCount();
        } else {
            requestPermission(phoneStatePermission, 450);
        }
        return -1;
    }

    /**
     * * method to check a phone no looks like a valid phone number or not
     * @param phone
     * @return boolean
     */
    private boolean isValidMobile(String phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the call-permission request is handled; a denial disables the call button for the
        // rest of this activity's life.
        if (requestCode == Constant.MY_PERMISSIONS_REQUEST_CALL_PHONE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                toast("permission granted");
            } else {
                call_btn.setClickable(false);
            }
        }
    }


}
