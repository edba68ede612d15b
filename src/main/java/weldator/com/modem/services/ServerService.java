package weldator.com.modem.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import weldator.com.modem.localnetwork.ConnectionUtils;
import weldator.com.modem.utils.Preferences;

/**
 * Starts the desktop client's server, as a service below Android O and as a job from O on. A
 * stopped server thread cannot be restarted, so each start makes a new ConnectionUtils.
 */
public class ServerService extends JobService {
    /**
     * The running server, which answers the licence key check.
     */
    public static ConnectionUtils connectionUtils;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startServer();
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        startServer();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private void startServer() {
        connectionUtils = new ConnectionUtils(this, new Preferences(this));
        connectionUtils.startServer();
    }
}
