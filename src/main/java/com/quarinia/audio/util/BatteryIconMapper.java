/*
 * Maps a battery percentage to one of six notification icons, clamping the level to 0–100 first.
 */
package com.quarinia.audio.util;

import com.quarinia.audio.R;

/**
 * Helper class to map a battery level to an icon for the notification
 */
public class BatteryIconMapper {
    private static final int[] BATTERY_ICONS = {
            R.drawable.ic_battery_notification_0,
            R.drawable.ic_battery_notification_20,
            R.drawable.ic_battery_notification_40,
            R.drawable.ic_battery_notification_60,
            R.drawable.ic_battery_notification_80,
            R.drawable.ic_battery_notification_100
    };
    public int iconFor(int batteryLevel) {
        int boundLevel = Math.min(batteryLevel, 100);
        boundLevel = boundLevel < 0 ? 0 : boundLevel;
        float batteryLevelBucketSize = 100 / (BATTERY_ICONS.length - 1);
        // Buckets are 100 / 5 = 20 wide and rounding picks the nearest one: a level of 50 gives
        // 2.5, which rounds to index 3, and a level of 9 gives 0.45, which rounds to index 0.
        int iconRegistryIdx = Math.round(boundLevel / batteryLevelBucketSize);
        return BATTERY_ICONS[iconRegistryIdx];
    }
}
