/*
 * Copies the isConnected string extra of a DEVICE_INFORMATION broadcast into the status object
 * that MainActivity holds statically; other actions, and intents without extras, are ignored.
 */
package weldator.com.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import weldator.com.advancesmsapp.controllers.activities.MainActivity;

public class DeviceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("DeviceReceiver","DeviceReceiver");
        if (intent.getAction() != null && intent.getAction().equals("DEVICE_INFORMATION")) {
            Bundle b = intent.getExtras();
            if (b != null) {
                MainActivity.status.setStatus(b.getString("isConnected"));
            }
        }

    }
}
