/*
 * Each logDeviceInfo call first makes sure a logging user id exists, creating and storing a random
 * one the first time, and hands it to Logger. It then logs three info lines: the device and
 * Android version; the app version with screen, density and heap; and whether Bluetooth is
 * available and enabled.
 */
package com.quarinia.audio.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Random;

/**
 * Logs the facts about the phone and the app that help to read a log, and gives the log its
 * per-install user id.
 */
public class DeviceInfoLogger {

    private static final String TAG = "DeviceInfoLogger";

    private final Context context;

    public DeviceInfoLogger(Context context) {
        // Keeps the application context, so the logger holds no activity.
        this.context = context.getApplicationContext();
    }

    public void logDeviceInfo() {
        Long userId = SharedPreferenceAccessor.getUserLoggingId(context);
        if (userId == null) {
            // Masking with Long.MAX_VALUE clears the sign bit and OR 1 sets the lowest bit, so a
            // new id is always positive and odd, never zero.
            userId = (new Random().nextLong() & Long.MAX_VALUE) | 1L;
            SharedPreferenceAccessor.setUserLoggingId(context, userId);
        }
        Logger.setUserId(userId);

        Logger.info(TAG, "Device: " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
        Logger.info(TAG, "App: " + appVersion() + ", screen: " + AndroidUtils.getScreenSize(context)
                + ", density: " + AndroidUtils.getDeviceDensity(context) + ", heap: " + AndroidUtils.getHeapSize());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Logger.info(TAG, "Bluetooth: " + (adapter == null ? "not available" : "enabled " + adapter.isEnabled()));
    }

    private String appVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives "unknown" instead of stopping the log.
            return "unknown";
        }
    }
}
