/*
 * Runs one discover, pair and connect pass, reporting each outcome to a ScanListenerWrapper.
 * startDeviceDiscovery asks BluetoothManager for discovery and chooses from the returned set. With
 * no device it falls back or reports none; with one it pairs or connects; with several it reports
 * them, or picks one that differs from previousDevice. Unbonded devices go through pairWithDevice,
 * which connects once bonding succeeds. Bonded ones go straight to connectToHeadphones, which
 * hands the address to HeadsetService. scanCancelled is checked before discovery, pairing and
 * connecting, so cancelling stops any later step of a pass already under way.
 */
package com.quarinia.audio.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;
import com.quarinia.audio.service.HeadsetService;
import com.quarinia.audio.service.HeadsetServiceManager;

import java.util.Set;

/**
 * Drives the Bluetooth Scan, pairing and connecting.
 */
public class DeviceDiscoveryConnector {
    private final BluetoothManager bluetoothController;
    private final HeadsetServiceManager headsetServiceBinder;
    private final ScanListenerWrapper scanListener;
    /**
     * Set by ScanForDeviceManager to true on cancel and to false when a new scan starts.
     */
    private boolean scanCancelled = false;

    public DeviceDiscoveryConnector(BluetoothManager bluetoothController, HeadsetServiceManager headsetServiceBinder,
                                    ScanListenerWrapper scanListener) {
        this.bluetoothController = bluetoothController;
        this.headsetServiceBinder = headsetServiceBinder;
        this.scanListener = scanListener;
    }

    public void setScanCancelled(boolean scanCancelled) {
        this.scanCancelled = scanCancelled;
    }

    boolean isScanCancelled() {
        return scanCancelled;
    }

    protected void discoverHeadphones() {
        startDeviceDiscovery(false, null);
    }

    /**
     * previousDevice is the headset that was connected before a pair-new-device scan.
     * ScanForDeviceManager passes disconnectAttempted as true only when previousDevice is
     * non-null, which findOtherDevice relies on. For example, with previousDevice A and found set
     * {A, B}, B is picked. With {A} alone, the single-device branch uses A without comparing it to
     * previousDevice.
     */
    protected void startDeviceDiscovery(boolean disconnectAttempted, final BluetoothDevice previousDevice) {
        if (scanCancelled) {
            return;
        }
        bluetoothController.startDiscovery(disconnectAttempted, new BluetoothManager.DiscoveryListener() {
            @Override
            public void onDevicesFound(Set<BluetoothDevice> devices) {
                Logger.debug("DeviceDiscoveryConnector", "onHeadphonesLocated - devices: " + devices.size());
                if (devices.isEmpty()) {
                    if (previousDevice != null) {
                        Logger.debug("DeviceDiscoveryConnector", "No new devices found. Connecting to the previously connected headset.");
                        // Reached only when previousDevice is non-null, as is the other call site
                        // below, so the fallback always has a device.
                        connectToDeviceBeforeNewPair();
                    } else {
                        scanListener.onNoDevicesFound();
                    }
                } else if (devices.size() == 1) {
                    pairOrConnectAsAppropriate(devices.iterator().next());
                } else {
                    // Without a disconnect, several matches are not chosen between; the listener
                    // is told about them instead.
                    if (disconnectAttempted) {
                        // Returns whichever non-matching device the set's iterator yields first.
                        // It returns null only if every device has previousDevice's address.
                        BluetoothDevice newDevice = findOtherDevice(devices);

                        Logger.debug("DeviceDiscoveryConnector", "Multiple devices found. Connecting to the first device that isn't the previously connected headset: " + newDevice);

                        if (newDevice != null) {
                            Logger.debug("DeviceDiscoveryConnector", "Pairing with new different device: " + newDevice.getName());
                            pairOrConnectAsAppropriate(newDevice);
                        } else {
                            connectToDeviceBeforeNewPair();
                        }
                    } else {
                        Logger.error("DeviceDiscoveryConnector", "Multiple devices found in discovery");
                        scanListener.onMultipleDevicesFound();
                    }
                }
            }

            private void pairOrConnectAsAppropriate(BluetoothDevice device) {
                // A bonded device is connected directly, and an unbonded one is paired first;
                // connecting still follows after the bond succeeds.
                if (bluetoothController.isBonded(device)) {
                    Logger.debug("DeviceDiscoveryConnector", "pairOrConnectAsAppropriate - connect: " + device.getName());
                    connectToHeadphones(device);
                } else {
                    Logger.debug("DeviceDiscoveryConnector", "pairOrConnectAsAppropriate - pairWithDevice: " + device.getName());
                    pairWithDevice(device);
                }
            }

            private void connectToDeviceBeforeNewPair() {
                // If nothing is connected now, the previous device is paired or connected again.
                // Otherwise the device still connected is reported as success without any new
                // connection.
                if (headsetServiceBinder.getConnectedDevice() == null) {
                    Logger.debug("DeviceDiscoveryConnector", "connectToDeviceBeforeNewPair - reconnect to last device used");
                    pairOrConnectAsAppropriate(previousDevice);
                } else {
                    Logger.debug("DeviceDiscoveryConnector", "connectToDeviceBeforeNewPair - remain connected to current device");
                    scanListener.onPairingSuccessful(headsetServiceBinder.getConnectedDevice());
                }
            }


            @Override
            public void onDiscoveryFinished() {
                Logger.debug("DeviceDiscoveryConnector", "onDiscoveryCancelled");
                // Only clears the in-progress flag; the delegate receives no callback for this.
                scanListener.markIdle();
            }

            private BluetoothDevice findOtherDevice(Set<BluetoothDevice> devices) {
                String currentDeviceAddress = previousDevice.getAddress();

                for (BluetoothDevice d : devices) {
                    if (!d.getAddress().equals(currentDeviceAddress)) {
                        return d;
                    }
                }
                return null;
            }
        });
    }

    private void pairWithDevice(BluetoothDevice device) {
        if (scanCancelled) {
            return;
        }
        Logger.debug("DeviceDiscoveryConnector", "pairWithDevice: " + device.getName() + " - " + device.getAddress());
        bluetoothController.pairDevice(device, new BluetoothManager.PairingListener() {

            @Override
            public void onDeviceBonded(BluetoothDevice device) {
                Logger.debug("DeviceDiscoveryConnector", "onHeadphonesPaired: " + device.getName());

                // Done before connecting, so the preference is recorded even if the connection
                // later fails.
                SharedPreferenceAccessor.markPreviouslyPairedHeadphones(bluetoothController.getContext());
                connectToHeadphones(device);
            }

            @Override
            public void onPairingFailed() {
                Logger.error("DeviceDiscoveryConnector", "Pairing with device " + device.getName() + " failed.");
                // A pairing failure is reported as no devices found, which also marks the scan
                // idle.
                scanListener.onNoDevicesFound();
            }
        });
    }

    /**
     * Checks run in order: a cancelled scan returns silently, a null device reports none found,
     * and a missing service only logs a warning.
     */
    protected void connectToHeadphones(BluetoothDevice device) {
        Logger.debug("DeviceDiscoveryConnector", "connectToHeadphones");

        HeadsetService headsetService = headsetServiceBinder.getService();

        if (scanCancelled) {
            Logger.debug("DeviceDiscoveryConnector", "connectToHeadphones - Scan cancelled");
        } else if (device == null) {
            Logger.debug("DeviceDiscoveryConnector", "connectToHeadphones - device is null");
            scanListener.onNoDevicesFound();
        } else if (headsetService != null) {
            connectViaService(headsetService, device);
        } else {
            Logger.warn("DeviceDiscoveryConnector", "connectToHeadphones - HeadsetService is null. Can not try to connect.");
        }
    }

    private void connectViaService(HeadsetService headsetService, BluetoothDevice device) {
        SharedPreferenceAccessor.markConnectionAttempted(headsetService.getApplicationContext());
        headsetService.connect(device.getAddress());
        // Success is reported as soon as the connection is requested. A later failure arrives
        // through HeadsetService.ConnectionListener, which ScanForDeviceManager turns into
        // onScanFailed.
        scanListener.onPairingSuccessful(device);
    }


}
