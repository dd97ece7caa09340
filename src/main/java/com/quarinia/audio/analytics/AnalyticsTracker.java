/*
 * Sends Google Analytics screen views and events for the app, tagging each hit with the connected
 * headset's type as custom dimension 1. One lazily built tracker is shared by all sends. The
 * headset state lives in static fields that setConnectedHeadset writes and that are read whenever
 * a hit is built, so hits sent before that call carry "None". The other analytics classes in this
 * package send through sendEvent, sendEventWithValue and sendScreenHit rather than using the
 * tracker directly.
 */
package com.quarinia.audio.analytics;

import com.a.equalizer.DeviceType;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quarinia.audio.UECustomApplication_;
import com.quarinia.audio.util.Logger;

public class AnalyticsTracker {
    private static final String TAG = AnalyticsTracker.class.getSimpleName();
    /**
     * Only read back through its getter; no hit built here includes this count.
     */
    private static int pairedHeadsetCount = 0;
    private static String deviceType = "None";
    /**
     * -1 means no recognised headset. DashboardAnalytics reads this to decide whether an event
     * gets a value.
     */
    private static int connectedHeadsetId = -1;
    private static Tracker tracker;

    /**
     * Synchronized so concurrent first calls build only one tracker. The local dispatch period of
     * 10 seconds batches queued hits before sending, and the version fields set here go with every
     * later hit.
     */
    private synchronized static Tracker getTracker() {
        if (tracker == null) {
            final GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(UECustomApplication_.getInstance().getApplicationContext());
            googleAnalytics.setLocalDispatchPeriod(10);
            tracker = googleAnalytics.newTracker("UA-XXXXXXXX-X");
            tracker.set("APP_VERSION", "1.2");
            tracker.set("APP_CODE", String.valueOf(10));
        }
        return tracker;
    }

    public static void setPairedHeadsetCount(int pairedHeadsetCount) {
        Logger.debug(TAG, "setPairedHeadsetCount: " + pairedHeadsetCount);
        AnalyticsTracker.pairedHeadsetCount = pairedHeadsetCount;
    }

    public static int getPairedHeadsetCount() {
        Logger.debug(TAG, "getPairedHeadsetCount: " + pairedHeadsetCount);
        return pairedHeadsetCount;
    }

    /**
     * A null headset counts as unrecognised. Each call first resets to "None" and -1, so only
     * FREEDOM gives id 0, and any other device clears an earlier connection.
     */
    public static void setConnectedHeadset(DeviceType headset) {
        if (headset == null) {
            headset = DeviceType.UNRECOGNISED_DEVICE;
        }
        Logger.debug(TAG, "setConnectedHeadset: " + headset.name());

        deviceType = "None";
        connectedHeadsetId = -1;
        if (headset == DeviceType.FREEDOM) {
            deviceType = "Larkwell Freedom";
            connectedHeadsetId = 0;
        }
    }

    public static int getConnectedHeadsetId() {
        return connectedHeadsetId;
    }

    /**
     * The screen name is set on the shared tracker, so it stays there for later hits until the
     * next screen hit replaces it.
     */
    public static void sendScreenHit(final String screenName) {
        Logger.debug(TAG, "ScreenHit: " + screenName + deviceTypeTag());
        Tracker tracker = getTracker();
        tracker.setScreenName(screenName);
        tracker.send(buildScreenView().build());
    }

    public static void sendEvent(final String category, final String action, final String label) {
        Logger.debug(TAG, "EventHit category: " + category + " action:" + action + " label: " + label + deviceTypeTag());
        getTracker().send(buildEventHit(category, action, label).build());
    }

    public static void sendEventWithValue(final String category, final String action, final String label, final long value) {
        Logger.debug(TAG, "EventHitWithValue category: " + category + " action:" + action + " label: " + label + " value: " + value + deviceTypeTag());
        final HitBuilders.EventBuilder builder = buildEventHit(category, action, label);
        builder.setValue(value);
        getTracker().send(builder.build());
    }

    /**
     * A null or empty label is left unset rather than sent as empty text. For example,
     * sendEvent("Side Menu", "Tap", null) builds a hit with only a category, an action and the
     * device dimension.
     */
    private static HitBuilders.EventBuilder buildEventHit(final String category, final String action, final String label) {
        final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setCustomDimension(1, deviceType);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(label)) {
            builder.setLabel(label);
        }
        return builder;
    }

    private static HitBuilders.ScreenViewBuilder buildScreenView() {
        return new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, deviceType);
    }

    private static String deviceTypeTag() {
        return " DeviceType: " + deviceType;
    }
}
