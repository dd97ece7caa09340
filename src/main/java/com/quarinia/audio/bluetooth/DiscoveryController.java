/*
 * Runs classic Bluetooth discovery through one BluetoothDiscoveryReceiver, created with an empty
 * device set. The receiver is registered on the first scan and stays registered across scans until
 * reset. startScan stops any running scan, then gives the receiver the new listener and
 * single-result flag before discovery starts. cancelScan and reset call finishCallback only when a
 * discovery was actually running. reset nulls every field, so the instance cannot be used
 * afterwards.
 */
package com.quarinia.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;

import java.util.HashSet;

public class DiscoveryController implements ScanController {
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothDiscoveryReceiver discoveryReceiver;
    private boolean receiverRegistered;

    public DiscoveryController(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
        discoveryReceiver = new BluetoothDiscoveryReceiver(new HashSet<BluetoothDevice>());
    }

    @Override
    public void startScan(boolean singleResult, BluetoothManager.DiscoveryListener listener) {
        // Cancelling first lets the previous listener receive finishCallback before setCallback
        // replaces it.
        cancelScan();
        discoveryReceiver.setCallback(listener);
        discoveryReceiver.setSingleResult(singleResult);
        // Registration comes before startDiscovery so that the receiver is already listening when
        // discovery begins.
        registerDiscoveryReceiver();
        adapter.startDiscovery();
    }

    @Override
    public void cancelScan() {
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
            discoveryReceiver.finishCallback();
        }
    }

    @Override
    public void reset() {
        // Unregistered only if startScan registered it; unregistering a receiver that was never
        // registered throws.
        if (receiverRegistered) {
            context.unregisterReceiver(discoveryReceiver);
            receiverRegistered = false;
        }
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
            discoveryReceiver.finishCallback();
        }
        context = null;
        adapter = null;
        discoveryReceiver = null;
    }

    private void registerDiscoveryReceiver() {
        // The flag prevents a second registration of the same receiver on repeated scans.
        if (!receiverRegistered && context != null) {
            IntentFilter filtIn = new IntentFilter();
            filtIn.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filtIn.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filtIn.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filtIn.addAction(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(discoveryReceiver, filtIn);
            receiverRegistered = true;
        }
    }
}
