/*
 * Schedules a one-off JobScheduler job that, when run, calls GeoNotificationIntentService.init
 * with the application context. scheduleJob adds the job only if none with the same id is pending,
 * and removeJob cancels it.
 */
package ru.quarorel.dpsorder.utils.geonotifications_v21;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import ru.quarorel.dpsorder.utils.Utils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GeoNotificationJobService extends JobService {

    /**
     * The same id links the lookup and build in scheduleJob with the cancel in removeJob.
     */
    private static final int JOB_ID = 1427447;

    @Override
    public boolean onStartJob(JobParameters params) {

        GeoNotificationIntentService.init(getApplicationContext());

        // Returning true tells JobScheduler the work continues after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        // Returning false asks the system not to reschedule a job that was stopped early.
        return false;
    }

    public static void scheduleJob(Context context) {

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler==null) return;

        JobInfo jobInfo = null;
        // getPendingJob exists only from API 24, so older versions scan every pending job for the
        // id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            for (JobInfo ji : jobScheduler.getAllPendingJobs()) {
                if (ji.getId() == JOB_ID) {
                    jobInfo = ji;
                    break;
                }
            }
        } else {
            jobInfo = jobScheduler.getPendingJob(JOB_ID);
        }

        // An existing pending job is kept as is, so repeated calls do not push its start time
        // back.
        if (jobInfo==null) {
            long millis = Utils.getTriggerAfter();
            ComponentName serviceName = new ComponentName(context, GeoNotificationJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName);
            builder.setMinimumLatency(millis);
            // The deadline is 5% past the minimum latency, so 60000 ms gives a run window of 60000
            // to 63000 ms.
            builder.setOverrideDeadline((long) (millis * 1.05));
            builder.setRequiresDeviceIdle(false);
            builder.setRequiresCharging(false);

            jobScheduler.schedule(builder.build());
        }
    }

    public static void removeJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler==null) return;

        jobScheduler.cancel(JOB_ID);
    }
}
