/*
 * Reports headphone settings, playback and connection state as analytics events, turning boolean
 * inputs into labels such as "On" and "Off".
 */
package com.quarinia.audio.analytics;

public class HeadphonesAnalytics {
    private static final String TAG = HeadphonesAnalytics.class.getSimpleName();

    public static void trackRename() {
        AnalyticsTracker.sendEvent("Headphones Rename", "Tap", null);
    }

    public static void trackBatteryNotifications(final boolean enabled) {
        final String value = enabled ? "On" : "Off";
        AnalyticsTracker.sendEvent("Headphones Toggle Battery Notifications Switch", "Tap", value);
    }

    public static void trackOptimizeToggle(final boolean optimizeToggle) {
        final String value = optimizeToggle ? "On" : "Off";
        AnalyticsTracker.sendEvent("Headphones Toggle Optimize for Acme 18+ Pro", "Tap", value);
    }

    /**
     * The category stays "Headphones" for both states, while the optimize mode is the label and
     * the product id is the value.
     */
    public static void trackConnection(final boolean connected, final String optimizeMode, final int productId) {
        final String action = connected ? "Connected" : "Disconnected";
        AnalyticsTracker.sendEventWithValue("Headphones", action, optimizeMode, productId);
    }

    public static void trackAudio(final boolean playing) {
        final String label = playing ? "Playing" : "Not Playing";
        AnalyticsTracker.sendEvent("Headphones", "Audio", label);
    }

    /**
     * The screen name becomes the event category, not the label.
     */
    public static void trackTap(final String screenName) {
        AnalyticsTracker.sendEvent(screenName, "Tap", null);
    }
}
