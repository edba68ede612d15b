/*
 * Service whose onBind returns null, so clients cannot bind to it.
 */
package weldator.com.advancesmsapp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeadlessSmsSendService extends Service {


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
