// Stand-in for Firebase JobDispatcher's JobService (not served by any Maven registry here); written for this app.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class of a job's service. It is started with {@link #ACTION_EXECUTE} and the job's tag;
 * it then runs {@link #onStartJob} on the main thread. If that returns false (no work left) and
 * no earlier job is still running, the service stops itself. Jobs still running when the
 * service is destroyed get {@link #onStopJob}.
 */
public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";

    private final Map<String, JobParameters> runningJobs = new LinkedHashMap<>();

    /**
     * Starts the job. Return true if work goes on in the background, false if it is done.
     */
    public abstract boolean onStartJob(JobParameters job);

    /**
     * The job is stopped before it finished. The result (true = run it again) is not used here;
     * a recurring job's alarm fires again anyway.
     */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_EXECUTE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        JobParameters job = new Parameters(intent.getStringExtra(EXTRA_TAG));
        boolean moreWork = onStartJob(job);
        if (moreWork) {
            // This stub has no jobFinished, unlike the library's, so a job kept here stays until
            // onDestroy.
            runningJobs.put(job.getTag(), job);
        } else if (runningJobs.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        for (JobParameters job : runningJobs.values()) {
            onStopJob(job);
        }
        runningJobs.clear();
        super.onDestroy();
    }

    private static final class Parameters implements JobParameters {
        private final String tag;

        Parameters(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }
}
