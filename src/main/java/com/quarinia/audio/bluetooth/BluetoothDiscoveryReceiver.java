/*
 * Listens for Android Bluetooth discovery broadcasts and collects the devices that pass
 * DeviceIdentifier.matchesFreedomDevice into a set that its creator supplies and shares. The set
 * is cleared when discovery starts. Results go to one BluetoothManager.DiscoveryListener at most
 * once per setCallback: notifyLocatedHeadphones passes an unmodifiable view of the set, then
 * finishCallback calls onDiscoveryFinished and drops the listener. singleResult decides whether
 * the first match is reported at once or held back.
 */
package com.quarinia.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.a.equalizer.DeviceIdentifier;
import com.quarinia.audio.util.Logger;

import java.util.Collections;
import java.util.Set;

/**
 * Handles Bluetooth Broadcasts to manage the state of discovery.
 */
public final class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    /**
     * Owned by the creator, so both sides see the same contents. Because it is a Set, repeated
     * ACTION_FOUND broadcasts for the same device do not raise its size.
     */
    private final Set<BluetoothDevice> foundDevices;
    private boolean singleResult = false;
    /**
     * Null until setCallback is called, and set back to null after each notification.
     */
    private BluetoothManager.DiscoveryListener callback;

    BluetoothDiscoveryReceiver(Set<BluetoothDevice> foundDevices) {
        this.foundDevices = foundDevices;
    }

    void setCallback(BluetoothManager.DiscoveryListener callback) {
        this.callback = callback;
    }

    void setSingleResult(boolean singleResult) {
        this.singleResult = singleResult;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        switch (action) {
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                Logger.debug("BluetoothDiscoveryManager", "ACTION_DISCOVERY_STARTED");
                // Clearing here stops matches from an earlier discovery from being reported with
                // this one.
                foundDevices.clear();
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                Logger.debug("BluetoothDiscoveryManager", "ACTION_DISCOVERY_FINISHED - mConnectedHeadphones: " + foundDevices.size());
                // Matches are reported here when they were held back, and also when there are
                // none, so the listener can get an empty set.
                notifyLocatedHeadphones();
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // -1 is used when the state extra is missing. The value is only logged.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                Logger.debug("BluetoothDiscoveryManager", "ACTION_STATE_CHANGED - state: " + state);
                break;
            case BluetoothDevice.ACTION_FOUND:
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.debug("BluetoothDiscoveryManager", "ACTION_FOUND - " + device.getName() + ": " + device.getAddress());

                logDeviceFound(device);

                if (DeviceIdentifier.matchesFreedomDevice(device)) {
                    Logger.debug("BluetoothDiscoveryManager", "Match found: " + device.getName());
                    foundDevices.add(device);
                    // In single-result mode, one match waits for a second match or for the end of
                    // discovery. For example, if the first match makes the size 1, nothing is
                    // sent. A second match makes it 2 and both devices are reported.
                    if (!singleResult || foundDevices.size() > 1) {
                        notifyLocatedHeadphones();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void notifyLocatedHeadphones() {
        if (callback != null) {
            Logger.debug("BluetoothDiscoveryManager", "notifyOfLocatedHeadphones");
            callback.onDevicesFound(Collections.unmodifiableSet(foundDevices));
            finishCallback();
        }
    }

    /**
     * Because the callback is cleared, later finish broadcasts or matches in the same discovery
     * reach nobody.
     */
    void finishCallback() {
        if (callback != null) {
            callback.onDiscoveryFinished();
            callback = null;
        }
    }

    private void logDeviceFound(BluetoothDevice device) {
        Logger.debug("BluetoothDiscoveryManager", "         Device found: " + device.getName() +
                "\n              address: " + device.getAddress() +
                "\n              class: " + device.getBluetoothClass() +
                ", bond state" + device.getBondState()

        );
    }

}
