package com.quarinia.audio.bluetooth;

/**
 * Simple interface for managing the Scanning process.
 */
interface ScanController {

    /**
     * Stops an active scan.
     */
    public abstract void cancelScan();

    /**
     * Starts a scan and reports the result to listener.
     */
    public abstract void startScan(final boolean singleResult, final BluetoothManager.DiscoveryListener listener);

    /**
     * Returns the scan state to its starting point.
     */
    public abstract void reset();

}
