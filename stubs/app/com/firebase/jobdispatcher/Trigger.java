// Stand-in for Firebase JobDispatcher's Trigger factory (not served by any Maven registry here); written for this app.
package com.firebase.jobdispatcher;

public final class Trigger {

    private Trigger() {
    }

    /**
     * A job that may run between windowStartSeconds and windowEndSeconds from now.
     */
    public static JobTrigger executionWindow(int windowStartSeconds, int windowEndSeconds) {
        // The library throws for a negative start or for an end before the start, but this stub
        // takes any values.
        return new JobTrigger(windowStartSeconds, windowEndSeconds);
    }
}
