// Stand-in for Firebase JobDispatcher's entry point (not served by any Maven registry here); written for this app.
package com.firebase.jobdispatcher;

/**
 * Builds jobs and hands them to a {@link Driver}.
 */
public final class FirebaseJobDispatcher {
    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        if (driver == null) {
            throw new IllegalArgumentException("Driver must not be null.");
        }
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Schedules the job or throws {@link ScheduleFailedException} if the driver could not.
     */
    public void mustSchedule(Job job) {
        if (!driver.schedule(job)) {
            throw new ScheduleFailedException("Could not schedule job " + job.getTag());
        }
    }

    public static final class ScheduleFailedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ScheduleFailedException(String message) {
            super(message);
        }
    }
}
