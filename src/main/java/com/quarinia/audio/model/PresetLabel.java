/*
 * Maps a device type to its display label by scanning the enum constants in declaration order and
 * returning the label of the first one whose device type is the same constant.
 */
package com.quarinia.audio.model;

import com.a.equalizer.DeviceType;

public enum PresetLabel {

    FREEDOM("Quarinia Custom", DeviceType.FREEDOM);

    private final String label;

    private final DeviceType deviceType;

    PresetLabel(String label, DeviceType deviceType) {
        this.label = label;
        this.deviceType = deviceType;
    }

    public static String fromDeviceType(DeviceType deviceType) {
        // A null type returns null without scanning, and so does any type that no constant lists.
        if (deviceType == null) {
            return null;
        }

        for (final PresetLabel presetLabel : PresetLabel.values()) {
            if (deviceType == presetLabel.deviceType) {
                return presetLabel.label;
            }
        }

        return null;
    }

}
