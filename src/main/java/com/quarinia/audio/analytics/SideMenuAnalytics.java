/*
 * Reports onboarding skips and side-menu actions as tap events. The side-menu toggle labels
 * opening "Show" and closing "Hide".
 */
package com.quarinia.audio.analytics;

public class SideMenuAnalytics {
    private static final String TAG = SideMenuAnalytics.class.getSimpleName();

    public static void trackOnboardingSkip() {
        AnalyticsTracker.sendEvent("Onboarding Skip", "Tap", null);
    }

    public static void trackSideMenu(final boolean open) {
        final String value = open ? "Show" : "Hide";
        AnalyticsTracker.sendEvent("Side Menu", "Tap", value);
    }

    public static void trackPairNewButton() {
        AnalyticsTracker.sendEvent("Side Menu Pair New Button", "Tap", null);
    }
}
