/*
 * Reacts to system and app broadcasts about headset connection, battery checks and the
 * battery-notification setting. Connect, app-detected and setting-enabled events all pass devices
 * to handleDeviceFound. That method restarts the battery alarm loop and requests a battery level
 * for bonded, matching headsets. Disconnects and the setting being turned off remove the
 * notification instead. Each onReceive call first stores the application context and a new
 * BatteryCheckManager in fields, and handleDeviceFound reads both of them, including when it runs
 * later from the profile-proxy callback.
 */
package com.quarinia.audio.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.a.equalizer.DeviceIdentifier;
import com.quarinia.audio.battery.BatteryCheckManager;
import com.quarinia.audio.bluetooth.BluetoothManager;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;

import java.util.List;

/**
 * Handles Bluetooth connection and battery notification broadcasts.
 */
public class BackgroundBroadcastReceiver extends BroadcastReceiver {

    private BatteryCheckManager batteryNotifier;
    private Context context;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.debug("BackgroundBroadcastReceiver", "onReceive: " + intent.getAction() + " " + this);
        // These two assignments must come before the switch, because every branch and
        // handleDeviceFound depend on them.
        this.context = context.getApplicationContext();
        this.batteryNotifier = new BatteryCheckManager(this.context);

        // Switching on a String requires a non-null action; an action that no case matches falls
        // to default and does nothing.
        switch (intent.getAction()) {

            case BluetoothDevice.ACTION_ACL_CONNECTED:
            // The system connect event and the app's own detection event share one path, so both
            // go through the same null check and matching in handleDeviceFound.
            case "com.quarinia.audio.app_detected_device": {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.debug("BackgroundBroadcastReceiver", intent.getAction() + " " + device);

                handleDeviceFound(device);
                break;
            }
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:

                final BluetoothDevice bluetoothDevice = intent.getParcelableExtra
                        (BluetoothDevice.EXTRA_DEVICE);
                Logger.debug("BackgroundBroadcastReceiver", "ACTION_ACL_DISCONNECTED - " + "device:" +
                        " " + bluetoothDevice);

                if (bluetoothDevice == null) {
                    Logger.debug("BackgroundBroadcastReceiver",
                            "BluetoothDevice is null in intent extras " +
                                    "for ACTION_ACL_DISCONNECTED. We can not check to see if " +
                                    "the " +
                                    "device is compatible to remove the battery notification.");
                    break;
                }

                // If the device is a compatible headset, remove the battery notification and
                // stop the alarm loop.
                if (DeviceIdentifier.matchesFreedomDevice(bluetoothDevice)) {
                    batteryNotifier.removeBatteryNotificationAndStopBatteryAlarmLoop
                            (bluetoothDevice.getName(), bluetoothDevice.getAddress());
                }
                break;

            case "com.quarinia.audio.check_battery_level":
                batteryNotifier.onCheckBatteryIntent(intent);
                break;
            case "com.quarinia.audio.notification_setting_change":
                // A broadcast without this extra defaults to true and is therefore treated as
                // notifications being enabled.
                if (intent.getBooleanExtra
                        ("com.quarinia.audio.notification_setting_change_value", true)) {

                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // With no adapter, or Bluetooth switched off, enabling the setting does
                    // nothing until a later connect event arrives.
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        // The proxy is delivered asynchronously, so connected devices are handled
                        // in the callback, possibly after onReceive has returned.
                        mBluetoothAdapter.getProfileProxy(context.getApplicationContext(), new
                                BluetoothProfile.ServiceListener() {

                                    @Override
                                    public void onServiceConnected(int profile, BluetoothProfile
                                            proxy) {

                                        // Only the HEADSET profile is requested, so this check is
                                        // the only path that reads connected devices or closes the
                                        // proxy.
                                        if (profile == BluetoothProfile.HEADSET) {
                                            List<BluetoothDevice> devices = proxy
                                                    .getConnectedDevices();
                                            for (BluetoothDevice device : devices) {
                                                handleDeviceFound(device);
                                            }
                                            // Released once used; each broadcast binds its own.
                                            mBluetoothAdapter.closeProfileProxy(profile, proxy);
                                        }
                                    }

                                    @Override
                                    public void onServiceDisconnected(int profile) {
                                    }

                                }, BluetoothProfile.HEADSET);
                    }
                } else {
                    // Turning the setting off calls the removal with a null name and address
                    // rather than those of a specific device.
                    batteryNotifier.removeBatteryNotificationAndStopBatteryAlarmLoop(null, null);
                }
                break;
            default:
                break;
        }
    }

    // Used by both the device found intent and the notification setting change intent
    private void handleDeviceFound(BluetoothDevice device) {
        Logger.debug("BackgroundBroadcastReceiver", "onDeviceFound");

        // This covers both a missing EXTRA_DEVICE extra and any null device entry from the proxy
        // path.
        if (device == null) {
            Logger.warn("BackgroundBroadcastReceiver",
                    "onDeviceFound: Device found but device is null.");
            return;
        }

        // Three conditions must all hold before any battery work is done: the device matches, the
        // user setting is on, and the device is bonded.
        if (DeviceIdentifier.matchesFreedomDevice(device)) {

            if (SharedPreferenceAccessor.isDisplayBatteryNotifications(context)) {
                BluetoothManager bluetoothManager = new BluetoothManager(context);

                boolean bonded = bluetoothManager.isBonded(device);
                if (bonded) {
                    // stopAlarmLoop is called before startAlarmLoop so the loop is restarted
                    batteryNotifier.stopAlarmLoop(device.getName(), device.getAddress());

                    batteryNotifier.startAlarmLoop(device.getName(), device.getAddress());

                    Logger.debug("BackgroundBroadcastReceiver", "onDeviceFound - call " +
                            "connectHeadsetServiceAndRequestBatteryStatus");

                    // The level is requested right after the loop restarts, so a fresh reading
                    // does not have to wait for the first alarm tick.
                    batteryNotifier.checkBatteryLevel(device.getName(), device.getAddress());
                }
            }
        }
    }
}
