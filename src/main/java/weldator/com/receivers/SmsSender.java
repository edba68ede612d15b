/*
 * Turns a SEND_SMS broadcast with contactNo and message extras into one outgoing text through the
 * SendSmsUtils and SmsManager given at construction. The static MainActivity.canSendSms flag gates
 * it: each accepted broadcast sends once and clears the flag, so later broadcasts are dropped
 * until something sets it again.
 */
package weldator.com.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.util.Log;

import weldator.com.advancesmsapp.controllers.activities.MainActivity;
import weldator.com.advancesmsapp.modal.SmsProvider;
import weldator.com.sender.SendSmsUtils;

public class SmsSender extends BroadcastReceiver {
    private SendSmsUtils sendSmsUtil;
    private SmsManager manager;

    public SmsSender(SmsManager smsManager, SendSmsUtils smsUtils) {
        this.sendSmsUtil = smsUtils;
        this.manager = smsManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals("SEND_SMS")
                && MainActivity.canSendSms) {
            Bundle extras = intent.getExtras();

            // Without extras nothing is sent and canSendSms stays set, so the next broadcast can
            // still send.
            if (extras == null) {
                return;
            }

            Log.e("SendCommandReceived","SendCommandReceived");
            sendSmsUtil.sendSingle(manager,
                    new SmsProvider(extras.getString("contactNo"),
                            extras.getString("message"), "2", Telephony.Sms.STATUS_PENDING, "-1"));
            MainActivity.canSendSms = false;
        }
    }
}
