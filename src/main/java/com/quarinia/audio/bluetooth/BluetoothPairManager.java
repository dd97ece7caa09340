/*
 * Starts bonding with a device and reports the outcome to a PairingListener kept for that device.
 * pairDevice stores the listener under the device address in pendingPairs, registers
 * bondStateReceiver on first use, and calls createBond. The receiver looks up the listener by
 * address for each ACTION_BOND_STATE_CHANGED broadcast. It reports BOND_BONDED or BOND_NONE and
 * removes the entry, so each listener hears one outcome. release unregisters the receiver and
 * nulls context and adapter, so the other methods must not be called after it.
 */
package com.quarinia.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.a.equalizer.DeviceIdentifier;
import com.quarinia.audio.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Handles pairing with discovered devices, monitoring the state of the pairing
 * and alerting the listener of both success and failure.
 */
public class BluetoothPairManager {

    /**
     * Keyed by device address. Calling pairDevice again for the same address replaces the earlier
     * listener.
     */
    private final Map<String, BluetoothManager.PairingListener> pendingPairs;
    private BluetoothAdapter adapter;
    private Context context;
    /**
     * Lets registration happen once and unregistering happen only after registration;
     * Context.unregisterReceiver throws if the receiver was never registered.
     */
    private boolean registered = false;

    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When no pairing is pending, every bond broadcast is dropped before the intent is
            // read.
            if (pendingPairs.isEmpty()) {
                return;
            }
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                // Null for devices that this manager did not start pairing with; those are only
                // logged.
                BluetoothManager.PairingListener deviceListener = pendingPairs.get(device.getAddress());

                handleBondStateChange(device, deviceListener, state);
            }
        }

        private void handleBondStateChange(BluetoothDevice device, BluetoothManager.PairingListener deviceListener, int state) {
            if (deviceListener != null) {
                switch (state) {
                    case BluetoothDevice.BOND_NONE:
                        // BOND_NONE means the bond failed or was cancelled. It is reported through
                        // onPairingFailed.
                        deviceListener.onPairingFailed();
                        // Removing the entry after the callback means a later bond change for this
                        // address is treated as unrequested.
                        pendingPairs.remove(device.getAddress());
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        deviceListener.onDeviceBonded(device);
                        pendingPairs.remove(device.getAddress());
                        break;
                    // Intermediate states such as BOND_BONDING leave the entry in place, so the
                    // outcome that follows still finds its listener.
                    default:
                        break;
                }
            } else {
                Logger.debug("BluetoothPairManager", "Received Bond State Changed state for a device we are not listening for - " + device.getName() + ", " + device.getAddress());
            }
        }
    };

    /**
     * Takes the map from the caller, so the caller can see or supply the pending pairs; the public
     * constructor passes a new empty HashMap.
     */
    BluetoothPairManager(Context context, BluetoothAdapter adapter, Map<String, BluetoothManager.PairingListener> pendingPairs) {
        this.context = context;
        this.adapter = adapter;
        this.pendingPairs = pendingPairs;
    }

    public BluetoothPairManager(Context context, BluetoothAdapter adapter) {
        this(context, adapter, new HashMap<String, BluetoothManager.PairingListener>());
    }

    private void registerReceiver() {
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

            context.registerReceiver(bondStateReceiver, filter);
            registered = true;
        }
    }

    /**
     * Builds a new set on each call from the adapter's current bonded devices, keeping only those
     * that pass the same matchesFreedomDevice check that discovery uses.
     */
    protected Set<BluetoothDevice> getCompatibleBondedDevices() {
        Set<BluetoothDevice> foundDevices = new HashSet<BluetoothDevice>();

        for (BluetoothDevice d : adapter.getBondedDevices()) {
            if (DeviceIdentifier.matchesFreedomDevice(d)) {
                logDevice("Compatible device already paired: ", d);
                foundDevices.add(d);
            }
        }

        return foundDevices;
    }

    private void logDevice(final String msg, final BluetoothDevice device) {
        Logger.debug("BluetoothPairManager", msg + device.getName() +
                "\n              address: " + device.getAddress() +
                "\n              class: " + device.getBluetoothClass() +
                ", bond state" + device.getBondState()

        );
    }

    protected void pairDevice(BluetoothDevice device, BluetoothManager.PairingListener listener) {
        // The listener is stored and the receiver registered before createBond, so the entry
        // already exists when the first bond broadcast is handled.
        pendingPairs.put(device.getAddress(), listener);

        registerReceiver();

        // createBond returns false when bonding cannot be started. In that case no bond broadcast
        // is expected, so failure is reported here and the entry is removed.
        boolean result = device.createBond();

        if (!result && listener != null) {
            listener.onPairingFailed();
            pendingPairs.remove(device.getAddress());
        }
    }

    protected void release() {
        if (registered) {
            // Unregistering before the fields are nulled lets the registered context be used one
            // last time.
            context.unregisterReceiver(bondStateReceiver);
            registered = false;
        }
        context = null;
        adapter = null;
    }
}
