/*
 * Asks Android's JobScheduler to run ServerService as a job that may start at once; because the
 * job id is always 0, a later call replaces a still-pending job rather than adding a second one.
 */
package weldator.com.modem.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import weldator.com.modem.services.ServerService;

public class Util {

    /**
     * Schedules the job that runs ServerService at once.
     */
    public static void scheduleJob(Context context) {
        JobInfo job = new JobInfo.Builder(0, new ComponentName(context, ServerService.class))
                .setOverrideDeadline(0)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }
}
