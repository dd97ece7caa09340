/*
 * Reports dashboard interactions as analytics events through AnalyticsTracker: preset selection,
 * editing, deletion and moving, and photo picks. Photo events carry the screen orientation code
 * from EqAnalytics as their value.
 */
package com.quarinia.audio.analytics;

import android.content.Context;

import com.quarinia.audio.model.UserPreset;

public class DashboardAnalytics {
    private static final String TAG = DashboardAnalytics.class.getSimpleName();

    /**
     * The connected headset id is sent as the event value only when one is known (0 or more). When
     * no headset is known (-1), the event goes out without a value.
     */
    public static void trackPresetSelect(final UserPreset preset) {
        final String presetName = preset.getName();
        final int productId = AnalyticsTracker.getConnectedHeadsetId();
        if (productId >= 0) {
            AnalyticsTracker.sendEventWithValue("Dashboard Preset", "Select", presetName, productId);
        } else {
            AnalyticsTracker.sendEvent("Dashboard Preset", "Select", presetName);
        }
    }

    /**
     * The checks run in order and the first match wins, so a default preset is labelled
     * "Signature" even if it is also predefined. A preset that is neither and is a custom EQ keeps
     * "Own".
     */
    public static void trackPreviewCustomize(final UserPreset preset) {
        String label = "Own";
        if (preset.isDefaultPreset()) {
            label = "Signature";
        } else if (preset.isPredefinedPreset()) {
            label = "Built-in";
        } else if (!preset.isCustomEq()) {
            label = "Discover";
        }
        AnalyticsTracker.sendEvent("Dashboard Preview", "Customize", label);
    }

    public static void trackDoneEditing() {
        AnalyticsTracker.sendEvent("Dashboard Done Editing Button", "Tap", null);
    }

    public static void trackPresetDelete(final String name) {
        AnalyticsTracker.sendEvent("Dashboard Preset", "Delete", name);
    }

    public static void trackMyPhotos(final Context context) {
        trackPhotoSelect(context, "My Photos");
    }

    /**
     * Reads orientation from the application context, and the value is 0 in portrait and 1
     * otherwise.
     */
    private static void trackPhotoSelect(Context context, final String label) {
        AnalyticsTracker.sendEventWithValue("EQ Detail Photo", "Select", label, EqAnalytics.getOrientationCode(context.getApplicationContext()));
    }

    public static void trackStockPhoto(final Context context) {
        trackPhotoSelect(context, "Larkwell");
    }

    public static void trackEditButton() {
        AnalyticsTracker.sendEvent("Dashboard Edit Button", "Tap", null);
    }

    public static void trackPhotoBrowse(Context context, final String screenName) {
        AnalyticsTracker.sendEventWithValue("EQ Detail Photo", "Browse", screenName, EqAnalytics.getOrientationCode(context));
    }

    /**
     * The list position is sent as the event value, widened to long.
     */
    public static void trackPresetMove(final String name, final int position) {
        AnalyticsTracker.sendEventWithValue("Dashboard Preset", "Move", name, position);
    }

    public static void trackAddPresetButton() {
        AnalyticsTracker.sendEvent("Dashboard Add Preset Button", "Tap", null);
    }
}
