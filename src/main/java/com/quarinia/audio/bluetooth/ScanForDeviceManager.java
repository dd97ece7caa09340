/*
 * Entry point for a screen. It builds a BluetoothManager, a ScanListenerWrapper and a
 * DeviceDiscoveryConnector that share one HeadsetServiceManager, then starts that manager with
 * itself as ConnectionListener. startScan asks for Bluetooth to be enabled if needed, then
 * startDiscovery clears the cancel flag, reports the start, and runs promptPairing. In
 * pair-new-device mode the current headset is disconnected first, and disconnectRequested lets
 * onDisconnected tell that expected disconnect apart from a lost connection. destroy cancels the
 * scan, releases the Bluetooth and service managers, and clears the activity reference.
 */
package com.quarinia.audio.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.quarinia.audio.service.HeadsetService;
import com.quarinia.audio.service.HeadsetServiceManager;
import com.quarinia.audio.util.Logger;

import java.lang.ref.WeakReference;

/**
 * Manages the discovery and connection process.
 */
public class ScanForDeviceManager implements HeadsetService.ConnectionListener {

    /**
     * Weak, so this manager does not keep the activity alive; the reference is handed to
     * turnOnBluetooth when Bluetooth must be enabled.
     */
    private final WeakReference<Activity> activityRef;
    private final DeviceDiscoveryConnector deviceDiscoveryConnector;
    private final BluetoothManager bluetoothController;
    private final boolean pairNewDevice;
    private final String tag = "ScanForDeviceManager";
    private final ScanListenerWrapper scanListener;
    /**
     * Field initializers run before the constructor body, so this instance already exists when the
     * connector is built with it below.
     */
    private HeadsetServiceManager serviceBinder = new HeadsetServiceManager();
    private BluetoothDevice connectedDevice;
    private boolean disconnectRequested = false;

    public ScanForDeviceManager(Activity activity, boolean pairNewDevice, ScanEventListener scListener) {
        activityRef = new WeakReference<Activity>(activity);
        bluetoothController = new BluetoothManager(activity);
        this.pairNewDevice = pairNewDevice;
        this.scanListener = new ScanListenerWrapper(scListener);
        deviceDiscoveryConnector = new DeviceDiscoveryConnector(bluetoothController, serviceBinder, scanListener);
        serviceBinder.start(activity, new HeadsetService.ConnectionListener[]{this});
    }

    public void destroy(final boolean unbindManager) {
        Logger.debug(tag, "onDestroy");
        // Cancelling before release makes the connector refuse any pair or connect step that a
        // pending callback would still start.
        cancelScan();
        bluetoothController.release();
        serviceBinder.destroy(unbindManager);

        activityRef.clear();
    }

    public void cancelScan() {
        deviceDiscoveryConnector.setScanCancelled(true);
        bluetoothController.stopDiscovery();
        // Cleared so that a disconnect arriving after a cancel is reported as a lost connection
        // rather than swallowed.
        disconnectRequested = false;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isScanInProgress() {
        return scanListener.isInProgress();
    }

    public boolean isDiscoveryCancelled() {
        return deviceDiscoveryConnector.isScanCancelled();
    }

    /**
     * Starts the Scanning process. If Bluetooth is disabled, the user is first asked to enable it.
     */
    public void startScan() {
        if (!bluetoothController.isBluetoothEnabled()) {
            requestEnableBluetooth();
        } else {
            startDiscovery();
        }
    }

    /**
     * Uses the Bluetooth controller to prompt the user to enable Bluetooth.
     */
    private void requestEnableBluetooth() {
        bluetoothController.turnOnBluetooth(activityRef, new BluetoothManager.BluetoothEnableListener() {
            @Override
            public void onBluetoothEnabled() {
                Logger.debug("ScanForDeviceManager", "onBluetoothEnabled");
                startDiscovery();
            }

            @Override
            public void onBluetoothDisabled() {
                scanListener.onEnableDeclined();
            }
        });
    }

    /**
     * Marks the scan as started and begins discovery.
     */
    private void startDiscovery() {
        // Must come first; otherwise a cancel from an earlier scan would make startDeviceDiscovery
        // return at once.
        deviceDiscoveryConnector.setScanCancelled(false);

        scanListener.onDiscoveryStarted();

        promptPairing();
    }

    // When pairing a new device, the current one is disconnected first and kept as a fallback.
    private void promptPairing() {
        if (pairNewDevice) {
            // Read before disconnecting, so the headset can serve as the fallback if discovery
            // finds nothing new.
            connectedDevice = serviceBinder.getConnectedDevice();
            Logger.debug(tag, "queryToPairWithHeadphones - Pair NEW device. Currently connected device: " + connectedDevice);

            // Set before disconnect so that the onDisconnected it triggers is recognised as
            // requested.
            disconnectRequested = true;
            Logger.debug(tag, "queryToPairWithHeadphones - first disconnect from currently connected device.");
            serviceBinder.disconnect();
            // For example, with no headset connected, connectedDevice is null and this is false. A
            // discovery that finds several devices then reports them instead of picking one.
            boolean disconnectAttempted = (connectedDevice != null);
            deviceDiscoveryConnector.startDeviceDiscovery(disconnectAttempted, connectedDevice);
        } else {
            // Normal mode keeps no fallback device.
            connectedDevice = null;
            deviceDiscoveryConnector.discoverHeadphones();
        }

    }


    @Override
    public void onDisconnected() {
        // One requested disconnect is consumed here; any other disconnect is reported as no
        // devices found, which also marks the scan idle.
        if (!disconnectRequested) {
            Logger.debug(tag, "onConnectionLost - Displaying No Devices found");
            scanListener.onNoDevicesFound();
        } else {
            Logger.debug(tag, "onConnectionLost - As we asked to Disconnect");
            disconnectRequested = false;
        }
    }

    @Override
    public void onConnectionFailed() {
        // Covers a connection requested by connectViaService after success was already reported.
        scanListener.onScanFailed();
    }

    /**
     * Connected events are ignored; success was reported when the connection was requested.
     */
    @Override
    public void onConnected(BluetoothDevice device) {
    }
}
