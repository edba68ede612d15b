/*
 * Broadcast receiver that accepts its intents and takes no action on them.
 */
package weldator.com.advancesmsapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver {
    public MmsReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
