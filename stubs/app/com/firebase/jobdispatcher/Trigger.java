// Stand-in for Firebase JobDispatcher's Trigger factory (not served by any Maven registry here); written for this app.
package com.firebase.jobdispatcher;

public final class Trigger {

    private Trigger() {
    }

    /**
     * A job that may run between windowStartSeconds and windowEndSeconds from now.
     */
    public static JobTrigger executionWindow(int windowStartSeconds, int windowEndSeconds) {
        if (windowStartSeconds < 0) {
            throw new IllegalArgumentException("Window start must not be negative: " + windowStartSeconds);
        }
        if (windowEndSeconds < windowStartSeconds) {
            throw new IllegalArgumentException("Window end " + windowEndSeconds
                    + " is before window start " + windowStartSeconds);
        }
        return new JobTrigger(windowStartSeconds, windowEndSeconds);
    }
}
