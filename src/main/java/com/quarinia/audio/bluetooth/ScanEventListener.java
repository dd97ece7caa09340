package com.quarinia.audio.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Defines a set of callbacks for events of note when searching and connecting to all headsets.
 */
public interface ScanEventListener {

    /**
     * Sent once a connect request to the headset is issued, before the connection is made.
     */
    public abstract void onPairingSuccessful(BluetoothDevice headset);

    public abstract void onDiscoveryStarted();

    public abstract void onEnableDeclined();

    public abstract void onMultipleDevicesFound();

    public abstract void onNoDevicesFound();

    public abstract void onScanFailed();

}
