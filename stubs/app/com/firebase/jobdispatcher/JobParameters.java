// Stand-in for Firebase JobDispatcher's JobParameters (not served by any Maven registry here); written for this app.
package com.firebase.jobdispatcher;

/**
 * What a running job is told about itself.
 */
public interface JobParameters {

    String getTag();
}
