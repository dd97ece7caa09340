/*
 * Sends a generic tap event whose category is the given screen name, with no label.
 */
package com.quarinia.audio.analytics;

public class TapAnalytics {
    private static final String TAG = TapAnalytics.class.getSimpleName();

    public static void trackTap(final String screenName) {
        AnalyticsTracker.sendEvent(screenName, "Tap", null);
    }
}
