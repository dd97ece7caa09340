package com.a.equalizer;

import android.bluetooth.BluetoothDevice;
import com.jaldero.equalizer.connection.BluetoothCommunicationState;

/**
 * This Class Handles all of the Data Associated with a command and
 * control audio Bluetooth Device.
 * <p>
 * It keeps track of whether a device is inverted or not, its name and address information, as well as its
 * signal-quality.
 */
public class DeviceInfo {
    private BluetoothDevice device;
    /**
     * Default buffer built with 5. reset() builds the same value, so both places must change
     * together.
     */
    private EqSettings buffer = new EqSettings((byte) 5);
    private String name = "";
    private String address = "";
    private Integer rssi;
    private String version = "";
    private String serial = "";
    private DeviceState.DeviceStatus deviceType = DeviceState.DeviceStatus.deviceUnknown;
    private DeviceState.SpeakerOrientation polarity;
    private DeviceState.SpeakerOrientation alternatePolarity;
    /**
     * -1 means no gain has been read yet. reset() restores it, and balance uses the same marker.
     */
    private int gain = -1;
    private int balance = -1;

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

    public EqSettings getBuffer() {
        return buffer;
    }

    public void setBuffer(EqSettings buffer) {
        this.buffer = buffer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public DeviceState.DeviceStatus getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceState.DeviceStatus deviceType) {
        this.deviceType = deviceType;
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
     * @return the gain
     */
    public int getGain() {
        return gain;
    }

    /**
     * @param gain the gain to set
     */
    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * @return the balance
     */
    public int getBalance() {
        return balance;
    }

    /**
     * @param balance the balance shift to set
     */
    public void setBalance(int balance) {
        this.balance = balance;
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
        buffer = new EqSettings((byte) 5);
        name = "";
        address = "";
        rssi = null;
        version = "";
        serial = "";
        polarity = null;
        alternatePolarity = null;
        deviceType = DeviceState.DeviceStatus.deviceUnknown;
        gain = -1;
        balance = -1;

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
