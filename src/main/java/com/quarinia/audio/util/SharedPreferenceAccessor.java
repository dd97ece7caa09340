/*
 * Wraps SharedPrefs with named, typed accessors for each PreferenceKey the app keeps: connection
 * addresses, pairing and reconnect flags, preset image sizes and fit mode, the last connected
 * headset's type, name, address and timestamps, and a logging user id. Enum values are stored by
 * name() and rebuilt with valueOf. Several string writes use putStringAsync while the rest are
 * plain puts, and resetPreviouslyPairedHeadphones clears the whole last-headset group at once.
 */
package com.quarinia.audio.util;

import android.content.Context;

import com.quarinia.audio.PreferenceKey;
import com.quarinia.audio.imageloading.ImageLoader;

/**
 * Accessor utility class for a shared preference.
 */
public class SharedPreferenceAccessor
{
    public static boolean isControllingHeadsetService(Context context) {
        return SharedPrefs.getBoolean(context, PreferenceKey.APP_IS_CONTROLLING_HEADSET_SERVICE);
    }

    public static void setControllingHeadsetService(Context context, boolean isControlling) {
        // Every change of the controlling flag is logged at info level before it is stored.
        Logger.info("SharedPreferenceAccessor", "setAppAsControllingHeadsetService: " + isControlling);
        SharedPrefs.putBoolean(context, PreferenceKey.APP_IS_CONTROLLING_HEADSET_SERVICE, isControlling);
    }

    public static String getLastConnectAttemptAddress(Context context) {
        return SharedPrefs.getString(context, PreferenceKey.LAST_CONNECT_ATTEMPT_ADDRESS);
    }

    public static void setLastConnectAttemptAddress(Context context, String deviceAddress) {
        // Some writes go through putStringAsync and others through putString, so these writes may
        // not be visible immediately to a read that follows right after.
        SharedPrefs.putStringAsync(context, PreferenceKey.LAST_CONNECT_ATTEMPT_ADDRESS, deviceAddress);
    }

    public static void clearLastConnectAttemptAddress(Context context) {
        // Removes the key instead of writing an empty value, so the getter returns whatever
        // SharedPrefs gives for a missing key.
        SharedPrefs.remove(context, PreferenceKey.LAST_CONNECT_ATTEMPT_ADDRESS);
    }

    public static String getFreshAclConnectionAddress(Context context) {
        return SharedPrefs.getString(context, PreferenceKey.FRESH_ACL_CONNECTION_ADDRESS);
    }

    public static void setFreshAclConnectionAddress(Context context, String deviceAddress) {
        // Written with putString, while the last connect attempt address above uses
        // putStringAsync.
        SharedPrefs.putString(context, PreferenceKey.FRESH_ACL_CONNECTION_ADDRESS, deviceAddress);
    }

    public static void clearFreshAclConnectionAddress(Context context) {
        SharedPrefs.remove(context, PreferenceKey.FRESH_ACL_CONNECTION_ADDRESS);
    }

    public static boolean isReconnectingConnectedDevice(Context context) {
        return SharedPrefs.getBoolean(context, PreferenceKey.RECONNECTING_CONNECTED_DEVICE);
    }

    public static void setReconnectingConnectedDevice(Context context, boolean isReconnecting) {
        SharedPrefs.putBoolean(context, PreferenceKey.RECONNECTING_CONNECTED_DEVICE, isReconnecting);
    }

    public static boolean wasPreviouslyPairedHeadphones(Context context) {
        // In this class the flag is set to true only by markPreviouslyPairedHeadphones and back to
        // false only by resetPreviouslyPairedHeadphones.
        return SharedPrefs.getBoolean(context, PreferenceKey.PREVIOUSLY_PAIRED_HEADPHONES);
    }

    public static void markPreviouslyPairedHeadphones(Context context) {
        SharedPrefs.putBoolean(context, PreferenceKey.PREVIOUSLY_PAIRED_HEADPHONES, true);
    }

    public static void resetPreviouslyPairedHeadphones(Context context) {
        // Writes false rather than removing the flag. It then removes the five keys that the
        // last-headset setters fill: type, name, saved timestamp, battery check timestamp and
        // address.
        SharedPrefs.putBoolean(context, PreferenceKey.PREVIOUSLY_PAIRED_HEADPHONES, false);
        SharedPrefs.remove(context, PreferenceKey.LAST_CONNECTED_HEADSET_TYPE);
        SharedPrefs.remove(context, PreferenceKey.LAST_CONNECTED_HEADSET_NAME);
        SharedPrefs.remove(context, PreferenceKey.LAST_CONNECTED_HEADSET_SAVED_TIMESTAMP);
        SharedPrefs.remove(context, PreferenceKey.LAST_BATTERY_CHECK_TIMESTAMP);
        SharedPrefs.remove(context, PreferenceKey.LAST_CONNECTED_HEADSET_ADDRESS);
    }

    public static void saveLastUsedPresetId(Context context, final long lastUsedPresetId) {
        SharedPrefs.putLong(context, PreferenceKey.LAST_USED_PRESET_ID, lastUsedPresetId);
    }

    /**
     * Dashboard and custom preset image sizes are stored as four separate ints, one key per
     * dimension.
     */
    public static int getDashboardPresetImageWidth(Context context) {
        return SharedPrefs.getInt(context, PreferenceKey.DASHBOARD_PRESET_IMAGE_WIDTH);
    }

    public static void setDashboardPresetImageWidth(Context context, int presetImageWidth) {
        SharedPrefs.putInt(context, PreferenceKey.DASHBOARD_PRESET_IMAGE_WIDTH, presetImageWidth);
    }

    public static int getDashboardPresetImageHeight(Context context) {
        return SharedPrefs.getInt(context, PreferenceKey.DASHBOARD_PRESET_IMAGE_HEIGHT);
    }

    public static void setDashboardPresetImageHeight(Context context, int presetImageHeight) {
        SharedPrefs.putInt(context, PreferenceKey.DASHBOARD_PRESET_IMAGE_HEIGHT, presetImageHeight);
    }

    public static int getCustomPresetImageWidth(Context context) {
        return SharedPrefs.getInt(context, PreferenceKey.CUSTOM_PRESET_IMAGE_WIDTH);
    }

    public static void setCustomPresetImageWidth(Context context, int customPresetImageWidth) {
        SharedPrefs.putInt(context, PreferenceKey.CUSTOM_PRESET_IMAGE_WIDTH, customPresetImageWidth);
    }

    public static int getCustomPresetImageHeight(Context context) {
        return SharedPrefs.getInt(context, PreferenceKey.CUSTOM_PRESET_IMAGE_HEIGHT);
    }

    public static void setCustomPresetImageHeight(Context context, int customPresetImageHeight) {
        SharedPrefs.putInt(context, PreferenceKey.CUSTOM_PRESET_IMAGE_HEIGHT, customPresetImageHeight);
    }

    public static ImageLoader.ScaleMode getDashboardPresetImageFitMode(Context context) {
        // An unset key gives null; a stored name that matches no ScaleMode constant makes valueOf
        // throw IllegalArgumentException.
        String fitModeEnumName = SharedPrefs.getString(context, PreferenceKey.DASHBOARD_PRESET_IMAGE_FIT_MODE);
        return fitModeEnumName != null ? ImageLoader.ScaleMode.valueOf(fitModeEnumName) : null;
    }

    public static void setDashboardPresetImageFitMode(Context context, final ImageLoader.ScaleMode imageFitMode) {
        // imageFitMode must not be null, since name() is called on it.
        SharedPrefs.putStringAsync(context, PreferenceKey.DASHBOARD_PRESET_IMAGE_FIT_MODE, imageFitMode.name());
    }

    public static boolean isSkippedWelcomeScreen(Context context) {
        // Only ever set to true in this class; no method here clears it.
        return SharedPrefs.getBoolean(context, PreferenceKey.SKIPPED_WELCOME_SCREEN);
    }

    public static void markWelcomeScreenSkipped(Context context) {
        SharedPrefs.putBoolean(context, PreferenceKey.SKIPPED_WELCOME_SCREEN, true);
    }

    public static boolean isCantConnectScreenDismissed(Context context) {
        // Unlike the skipped-welcome flag, this one takes an explicit value, so it can be set back
        // to false.
        return SharedPrefs.getBoolean(context, PreferenceKey.CANT_CONNECT_SCREEN_DISMISSED);
    }

    public static void setCantConnectScreenDismissed(Context context, boolean screenDismissed) {
        SharedPrefs.putBoolean(context, PreferenceKey.CANT_CONNECT_SCREEN_DISMISSED, screenDismissed);
    }

    public static boolean isDisplayBatteryNotifications(Context context) {
        // Read through getBooleanOrTrue, unlike every other flag here, which is read through
        // getBoolean.
        return SharedPrefs.getBooleanOrTrue(context, PreferenceKey.DISPLAY_BATTERY_NOTIFICATIONS);
    }

    public static void setDisplayBatteryNotifications(Context context, boolean displayBatteryNotification) {
        SharedPrefs.putBoolean(context, PreferenceKey.DISPLAY_BATTERY_NOTIFICATIONS, displayBatteryNotification);
    }

    public static com.a.equalizer.DeviceType getLastConnectedHeadsetType(Context context) {
        String enumName = SharedPrefs.getString(context, PreferenceKey.LAST_CONNECTED_HEADSET_TYPE);
        // Follows the same rule as the fit mode: null when unset, and IllegalArgumentException
        // from valueOf when the stored name matches no DeviceType constant.
        return enumName != null ? com.a.equalizer.DeviceType.valueOf(enumName) : null;
    }

    public static void setLastConnectedHeadsetType(Context context, com.a.equalizer.DeviceType deviceType) {
        // deviceType must not be null, since name() is called on it.
        SharedPrefs.putStringAsync(context, PreferenceKey.LAST_CONNECTED_HEADSET_TYPE, deviceType.name());
    }

    public static String getLastConnectedHeadsetName(Context context)  {
        return SharedPrefs.getString(context, PreferenceKey.LAST_CONNECTED_HEADSET_NAME);
    }

    public static void setLastConnectedHeadsetName(Context context, final String deviceName) {
        SharedPrefs.putStringAsync(context, PreferenceKey.LAST_CONNECTED_HEADSET_NAME, deviceName);
    }

    public static void clearLastConnectedHeadsetName(Context context) {
        // Clears only the name; resetPreviouslyPairedHeadphones removes it together with the rest
        // of the last-headset keys.
        SharedPrefs.remove(context, PreferenceKey.LAST_CONNECTED_HEADSET_NAME);
    }

    public static long getLastBatteryCheckTimestamp(Context context) {
        return SharedPrefs.getLong(context, PreferenceKey.LAST_BATTERY_CHECK_TIMESTAMP);
    }


    public static void setLastBatteryCheckTimestamp(Context context, long lastBatteryCheckTimestamp) {
        // The battery check and saved timestamps are written with putLong, not through
        // putStringAsync like the headset name, type and address.
        SharedPrefs.putLong(context, PreferenceKey.LAST_BATTERY_CHECK_TIMESTAMP, lastBatteryCheckTimestamp);
    }


    public static long getLastConnectedHeadsetSavedTimestamp(Context context) {
        return SharedPrefs.getLong(context, PreferenceKey.LAST_CONNECTED_HEADSET_SAVED_TIMESTAMP);
    }

    public static void setLastConnectedHeadsetSavedTimestamp(Context context, long timestamp) {
        SharedPrefs.putLong(context, PreferenceKey.LAST_CONNECTED_HEADSET_SAVED_TIMESTAMP, timestamp);
    }

    public static void clearLastConnectedHeadsetSavedTimestamp(Context context) {
        SharedPrefs.remove(context, PreferenceKey.LAST_CONNECTED_HEADSET_SAVED_TIMESTAMP);
    }

    public static String getLastConnectedHeadsetAddress(Context context) {
        return SharedPrefs.getString(context, PreferenceKey.LAST_CONNECTED_HEADSET_ADDRESS);
    }

    public static void setLastConnectedHeadsetAddress(Context context, String deviceAddress) {
        // Uses the same key that resetPreviouslyPairedHeadphones removes.
        SharedPrefs.putStringAsync(context, PreferenceKey.LAST_CONNECTED_HEADSET_ADDRESS, deviceAddress);
    }

    public static Long getUserLoggingId(Context context) {
        long id = SharedPrefs.getLong(context, PreferenceKey.USER_LOGGING_IDENTIFIER);
        // Zero and negative ids map to null: a stored 42 returns 42, while 0 or -5 returns null.
        return id > 0 ?  Long.valueOf(id) : null;
    }

    public static void setUserLoggingId(Context context, long id) {
        // An id of 0 or below written here reads back as null through getUserLoggingId.
        SharedPrefs.putLong(context, PreferenceKey.USER_LOGGING_IDENTIFIER, id);
    }

    public static void setBtStateChangeLastState(Context context, int state) {
        // Stores the state as given; the getter below hands it back as an Integer.
        SharedPrefs.putInt(context, PreferenceKey.BT_STATE_CHANGE_LAST_STATE_CHECKED, state);
    }

    public static Integer getBtStateChangeLastState(Context context) {
        return SharedPrefs.getInt(context, PreferenceKey.BT_STATE_CHANGE_LAST_STATE_CHECKED);
    }

    /** Marks a connection to a newly paired headset as attempted and not yet made. */
    public static void markConnectionAttempted(Context context) {
        // The flag is cleared by calling setFirstConnectionPending with false; this class has no
        // separate reset for it.
        setFirstConnectionPending(context, true);
    }

    public static void setFirstConnectionPending(Context context, boolean pending) {
        SharedPrefs.putBoolean(context, PreferenceKey.FIRST_CONNECTION_PENDING, pending);
    }
}
