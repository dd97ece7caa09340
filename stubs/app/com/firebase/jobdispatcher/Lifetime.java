// Stand-in for Firebase JobDispatcher's Lifetime constants (not served by any Maven registry here); written for this app.
package com.firebase.jobdispatcher;

/**
 * How long a scheduled job stays scheduled.
 */
public final class Lifetime {
    /** Dropped when the device restarts. */
    public static final int UNTIL_NEXT_BOOT = 1;
    /** Meant to survive restarts (the alarm-based stand-in driver cannot keep that promise). */
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
