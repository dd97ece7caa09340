package com.a.equalizer;

import android.bluetooth.BluetoothDevice;
import com.jaldero.equalizer.connection.BluetoothCommunicationState;

/**
 * This Class Handles all of the Data Associated with a command and
 * control audio Bluetooth Device.
 * <p>
 * It keeps track of whether a device is inverted or not, its names, version and firmware, its status
 * and battery, as well as its EQ settings.
 */
public class DeviceInfo {
    private BluetoothDevice device;
    /**
     * Default settings built with 5. reset() builds the same value, so both places must change
     * together.
     */
    private EqSettings eqSettings = new EqSettings((byte) 5);
    private String version = "";
    private String firmware = "";
    private Integer firmwareNumber;
    private String deviceName = "";
    private String staticDeviceName = "";
    private DeviceState.DeviceStatus status = DeviceState.DeviceStatus.deviceUnknown;
    private DeviceState.SpeakerOrientation polarity;
    private DeviceState.SpeakerOrientation alternatePolarity;
    /**
     * -1 means no battery level has been read yet. reset() restores it, and batteryVoltage uses the
     * same marker.
     */
    private int batteryLevel = -1;
    private int batteryVoltage = -1;

    /**
     * Each new instance starts in the start state. reset() returns to it unless Bluetooth is
     * absent.
     */
    private BluetoothCommunicationState state = BluetoothCommunicationState.start();

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public EqSettings getEqSettings() {
        return eqSettings;
    }

    public void setEqSettings(EqSettings eqSettings) {
        this.eqSettings = eqSettings;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public Integer getFirmwareNumber() {
        return firmwareNumber;
    }

    public void setFirmwareNumber(Integer firmwareNumber) {
        this.firmwareNumber = firmwareNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getStaticDeviceName() {
        return staticDeviceName;
    }

    public void setStaticDeviceName(String staticDeviceName) {
        this.staticDeviceName = staticDeviceName;
    }

    public DeviceState.DeviceStatus getStatus() {
        return status;
    }

    public void setStatus(DeviceState.DeviceStatus status) {
        this.status = status;
    }

    public DeviceState.SpeakerOrientation getPolarity() {
        return polarity;
    }

    public void setPolarity(DeviceState.SpeakerOrientation polarity) {
        this.polarity = polarity;
    }

    public void setAlternatePolarity(DeviceState.SpeakerOrientation polarity) {
        this.alternatePolarity = polarity;
    }

    /**
     * @return the battery level in percent
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * @param batteryLevel the battery level in percent to set
     */
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * @return the battery voltage in mV
     */
    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    /**
     * @param batteryVoltage the battery voltage in mV to set
     */
    public void setBatteryVoltage(int batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public BluetoothCommunicationState getState() {
        return state;
    }

    public void setState(BluetoothCommunicationState state) {
        this.state = state;
    }

    /**
     * Reset device info.
     */
    public void reset() {
        // Every field goes back to the value it had at construction, so a reused instance carries
        // nothing from the previous device.
        device = null;
        eqSettings = new EqSettings((byte) 5);
        version = "";
        firmware = "";
        firmwareNumber = null;
        deviceName = "";
        staticDeviceName = "";
        polarity = null;
        alternatePolarity = null;
        status = DeviceState.DeviceStatus.deviceUnknown;
        batteryLevel = -1;
        batteryVoltage = -1;

        // A no-Bluetooth state is kept across resets, because starting again cannot change that
        // the hardware is absent.
        if (!state.equals(BluetoothCommunicationState.noBluetooth())) {
            // Reset the state to start from scratch
            state = BluetoothCommunicationState.start();
        }
    }

    /**
     * @return true if the device's polarity is inverted
     */
    public boolean isInverted() {
        // A null polarity (unknown or after reset) counts as not inverted.
        return polarity == DeviceState.SpeakerOrientation.INVERTED;
    }

}
