package com.quarinia.audio.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.quarinia.audio.util.Logger;

/**
 * Provides an easy set of core methods for managing a scan.
 */
public class ScanListenerWrapper implements ScanEventListener {
    private final ScanEventListener delegate;
    /**
     * True from onDiscoveryStarted until any terminal callback or markIdle. Each callback updates
     * this flag before notifying the delegate.
     */
    private boolean inProgress = false;

    public ScanListenerWrapper(ScanEventListener delegate) {
        this.delegate = delegate;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * A scan has started. Let GUI know and mark as IN PROGRESS.
     */
    @Override
    public void onDiscoveryStarted() {
        inProgress = true;
        delegate.onDiscoveryStarted();
    }

    /**
     * User declined to enable Bluetooth. Update GUI, mark as IDLE
     */
    @Override
    public void onEnableDeclined() {
        inProgress = false;
        delegate.onEnableDeclined();
    }

    /**
     * Several devices were found, so none was chosen. Let GUI know and mark as IDLE
     */
    @Override
    public void onMultipleDevicesFound() {
        inProgress = false;
        delegate.onMultipleDevicesFound();
    }

    /**
     * No devices were found exhausting all attempted connections. Let GUI know and mark as IDLE
     */
    @Override
    public void onNoDevicesFound() {
        inProgress = false;
        delegate.onNoDevicesFound();
    }

    /**
     * Pairing was successful. Let GUI know and mark as IDLE WAITING for CONNECTION
     */
    @Override
    public void onPairingSuccessful(BluetoothDevice headset) {
        // Success ends the scan, but the connection may still be pending; onScanFailed may come later.
        Logger.debug("DiscoveryScanListener", "onPairingSuccessful: ");

        inProgress = false;
        delegate.onPairingSuccessful(headset);
    }

    /**
     * Let GUI know and mark as IDLE
     */
    @Override
    public void onScanFailed() {
        inProgress = false;
        delegate.onScanFailed();
    }

    /**
     * Clears the flag without notifying the delegate, for when discovery ends with no user-visible
     * outcome.
     */
    public void markIdle() {
        inProgress = false;
    }

}
