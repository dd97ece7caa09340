/*
 * Callback that receives a connected device's DeviceInfo from DeviceConnectionBroadcastHandler.
 */
package com.quarinia.audio.controller.event;

import com.a.equalizer.DeviceInfo;

public interface ConnectedDeviceStateListener {
    void onConnectedDeviceStateChanged(DeviceInfo deviceInfo);
}
