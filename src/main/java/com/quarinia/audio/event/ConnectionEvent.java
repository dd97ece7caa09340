package com.quarinia.audio.event;

import android.bluetooth.BluetoothDevice;

import com.quarinia.audio.controller.DeviceConnectionState;

/**
 * An event notification class for device connection state events
 */
public class ConnectionEvent {

    /**
     * The connection state
     */
    public final DeviceConnectionState state;

    /**
     * The device of the event
     */
    public final BluetoothDevice device;

    /**
     * Neither argument is checked, so either field may be null.
     */
    public ConnectionEvent(DeviceConnectionState state, BluetoothDevice device) {
        this.state = state;
        this.device = device;
    }

    @Override
    public String toString() {
        // A null state or device is printed as "null".
        return "ConnectionEvent{" +
                "state=" + state +
                ", device=" + device +
                '}';
    }
}
