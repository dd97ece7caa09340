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
     * Starts a scan and reports the result to cback.
     */
    public abstract void startScan(final boolean disconnectAttempted, final BluetoothManager.DiscoveryListener cback);

    /**
     * Returns the scan state to its starting point.
     */
    public abstract void reset();

}
