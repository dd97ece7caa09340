// Stand-in for Firebase JobDispatcher's JobTrigger (not served by any Maven registry here); written for this app.
package com.firebase.jobdispatcher;

/**
 * When a job may run: a window in seconds from the time it is scheduled.
 * Made by {@link Trigger#executionWindow}.
 */
public final class JobTrigger {
    private final int windowStartSeconds;
    private final int windowEndSeconds;

    JobTrigger(int windowStartSeconds, int windowEndSeconds) {
        this.windowStartSeconds = windowStartSeconds;
        this.windowEndSeconds = windowEndSeconds;
    }

    public int getWindowStart() {
        return windowStartSeconds;
    }

    public int getWindowEnd() {
        return windowEndSeconds;
    }
}
