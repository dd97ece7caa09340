// Stand-in for Firebase JobDispatcher's GooglePlayDriver (not served by any Maven registry here); written for this app.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * Takes the place of Google Play services: hands each job to Android's AlarmManager, which
 * starts the job's service with {@link JobService#ACTION_EXECUTE} when the window comes.
 *
 * One alarm per tag (the request code is the tag's hash). A job that replaces the current one
 * overwrites the earlier alarm; otherwise an alarm already set for the tag is kept. Alarms do
 * not survive a restart, whatever the job's lifetime.
 */
public final class GooglePlayDriver implements Driver {
    private static final String TAG = "GooglePlayDriver";

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean schedule(Job job) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.w(TAG, "No AlarmManager; cannot schedule " + job.getTag());
            return false;
        }

        Intent intent = new Intent(JobService.ACTION_EXECUTE)
                .setClass(context, job.getService())
                .putExtra(JobService.EXTRA_TAG, job.getTag());
        int requestCode = job.getTag().hashCode();

        if (!job.shouldReplaceCurrent()) {
            PendingIntent current = PendingIntent.getService(context, requestCode, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (current != null) {
                Log.d(TAG, "Job " + job.getTag() + " is already scheduled; keeping it.");
                return true;
            }
        }

        PendingIntent operation = PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (operation == null) {
            return false;
        }

        JobTrigger trigger = job.getTrigger();
        long startMillis = trigger.getWindowStart() * 1000L;
        long endMillis = trigger.getWindowEnd() * 1000L;
        long firstRun = SystemClock.elapsedRealtime() + startMillis;
        if (job.isRecurring()) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, firstRun, endMillis, operation);
        } else {
            alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME, firstRun, endMillis - startMillis, operation);
        }
        Log.d(TAG, "Scheduled job " + job.getTag() + (job.isRecurring() ? " every " + trigger.getWindowEnd() + "s" : "")
                + " from " + trigger.getWindowStart() + "s");
        return true;
    }
}
