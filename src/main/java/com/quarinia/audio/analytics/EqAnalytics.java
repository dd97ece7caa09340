/*
 * Reports EQ screen actions as analytics events, most with the current orientation code as the
 * event value so results can be split by portrait and landscape. Orientation is read from the
 * context's resource configuration at the moment of each call.
 */
package com.quarinia.audio.analytics;

import android.content.Context;
import android.content.res.Configuration;

public class EqAnalytics {
    private static final String TAG = EqAnalytics.class.getSimpleName();

    /**
     * Only landscape gives "Landscape". Any other orientation value, including undefined, is
     * reported as "Portrait".
     */
    public static void trackRotation(Context context) {
        String label = (getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) ? "Landscape" : "Portrait";
        AnalyticsTracker.sendEvent("EQ Screen", "Rotate", label);
    }

    public static void trackBackButton(Context context) {
        AnalyticsTracker.sendEventWithValue("EQ Back Button", "Tap", null, getOrientationCode(context));
    }

    public static void trackHandlePosition(Context context) {
        Context applicationContext = context.getApplicationContext();
        AnalyticsTracker.sendEventWithValue("EQ Handle", "Adjust Position", null, getOrientationCode(applicationContext));
    }

    public static void trackHandleQ(Context context) {
        Context applicationContext = context.getApplicationContext();
        AnalyticsTracker.sendEventWithValue("EQ Handle", "Adjust Q", null, getOrientationCode(applicationContext));
    }

    public static void trackHistoryBack(Context context) {
        AnalyticsTracker.sendEventWithValue("EQ History Button Back", "Tap", null, getOrientationCode(context));
    }

    public static void trackHistoryForward(Context context) {
        AnalyticsTracker.sendEventWithValue("EQ History Button Forward", "Tap", null, getOrientationCode(context));    }

    public static void trackHistorySlider(Context context) {
        AnalyticsTracker.sendEventWithValue("EQ History Slider", "Adjust", null, getOrientationCode(context));    }

    /**
     * Save, Save As and Edit Details share category and action and differ only by label.
     */
    public static void trackSave(Context context) {
        AnalyticsTracker.sendEventWithValue("EQ Save", "Tap", "Save", getOrientationCode(context));    }

    public static void trackSaveAs(Context context) {
        AnalyticsTracker.sendEventWithValue("EQ Save", "Tap", "Save As", getOrientationCode(context));    }

    public static void trackEditDetails(Context context) {
        AnalyticsTracker.sendEventWithValue("EQ Save", "Tap", "Edit Details", getOrientationCode(context));    }

    /**
     * Public so DashboardAnalytics reuses the same coding for its photo events.
     */
    public static int getOrientationCode(Context context) {
        return toOrientationCode(getOrientation(context));
    }

    private static int getOrientation(Context context) {
        return (context.getResources().getConfiguration()).orientation;
    }

    /**
     * This split differs from trackRotation's: only ORIENTATION_PORTRAIT maps to 0, and anything
     * else, landscape or undefined, maps to 1. For example, an undefined orientation (0) is
     * labelled "Portrait" by trackRotation but coded 1 here.
     */
    private static int toOrientationCode(int orientation) {
        return (orientation == Configuration.ORIENTATION_PORTRAIT) ? 0 : 1;
    }
}
