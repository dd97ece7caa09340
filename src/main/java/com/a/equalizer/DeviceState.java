/*
 * Holds what a connected device reports: firmware, name, hardware version, status, two speaker
 * orientations, and battery level and voltage. toString lists them all.
 */
package com.a.equalizer;

/**
 * This describes the state of the currently connected Bluetooth device. It reflects the data which
 * the device itself reports.
 */
public class DeviceState {

    public enum SpeakerOrientation {
        NORMAL, INVERTED
    }

    private String firmware;

    private String deviceName;
    private String version;
    private DeviceStatus status;

    private SpeakerOrientation speakerOrientation;

    private SpeakerOrientation volumeOrientation;

    /**
     * In the processor's parsing these are a percent from 0 to 100 and millivolts.
     */
    private int batteryLevel;
    private int batteryVoltage;

    /**
     * Order matters: the hex status field of the state message indexes values(). For example, 0D
     * gives 13, deviceA2DPStreaming; deviceUnknown sits at 15, and a larger value fails the
     * lookup.
     */
    public enum DeviceStatus {
        deviceLimbo,
        deviceConnectable,
        deviceConnDiscoverable,
        deviceConnected,
        deviceOutgoingCallEstablish,
        deviceIncomingCallEstablish,
        deviceActiveCallSCO,
        deviceTestMode,
        deviceThreeWayCallWaiting,
        deviceThreeWayCallOnHold,
        deviceThreeWayMulticall,
        deviceIncomingCallOnHold,
        deviceActiveCallNoSCO,
        deviceA2DPStreaming,
        deviceLowBattery,
        deviceUnknown
    }

    @Override public String toString() {
        return "DeviceState{" +
                "version='" + version + '\'' +
                ", firmware='" + firmware + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", status=" + status +
                ", speakerOrientation=" + speakerOrientation +
                ", volumeOrientation=" + volumeOrientation +
                ", batteryLevel=" + batteryLevel +
                ", batteryVoltage=" + batteryVoltage +
                '}';
    }
}
