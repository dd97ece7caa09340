// Stand-in for Firebase JobDispatcher's Driver (not served by any Maven registry here); written for this app.
package com.firebase.jobdispatcher;

/**
 * Something that can hand a job on to a scheduler.
 */
public interface Driver {

    /**
     * Returns true if the job was handed on, false if it could not be scheduled.
     */
    boolean schedule(Job job);
}
