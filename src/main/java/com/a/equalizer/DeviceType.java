/*
 * FREEDOM carries a hardware code; UNRECOGNISED_DEVICE has none.
 */
package com.a.equalizer;

public enum DeviceType {

    FREEDOM("0002"),
    UNRECOGNISED_DEVICE(null);

    private final String hardwareCode;

    DeviceType(String hardwareCode) {
        this.hardwareCode = hardwareCode;
    }
}
