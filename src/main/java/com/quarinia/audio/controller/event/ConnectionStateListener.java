/*
 * Callback for connection-state changes from DeviceConnectionBroadcastHandler. The device is null
 * for states posted by broadcastConnecting and broadcastDisconnected.
 */
package com.quarinia.audio.controller.event;

import android.bluetooth.BluetoothDevice;

import com.quarinia.audio.controller.DeviceConnectionState;

public interface ConnectionStateListener {
    void onConnectionStateChanged(DeviceConnectionState deviceConnectionState, BluetoothDevice bluetoothDevice);
}
