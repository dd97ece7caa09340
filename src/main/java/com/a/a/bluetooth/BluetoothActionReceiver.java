/*
 * Turns system Bluetooth broadcasts into calls on the ActionListener given at construction. ACL
 * connect and disconnect events are passed on only for devices that DeviceIdentifier accepts. On
 * connect, the device address is first saved in shared preferences as the fresh ACL connection
 * address, then the listener is told. On disconnect, that saved address may be cleared before the
 * listener hears of it. Bond state changes reach the listener only when the state becomes bonded;
 * other states are just logged.
 */
package com.a.a.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.a.equalizer.DeviceIdentifier;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;

/**
 *  Class for receiving Bluetooth related actions
 */
public class BluetoothActionReceiver extends BroadcastReceiver
{

    //Private Class Members
    private final ActionListener listener;

    /**
     * The listener is called directly for each event passed on, so it must be non-null.
     */
    public BluetoothActionReceiver(final ActionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        Logger.debug("BTActionBroadcastReceiver", "BroadcastReceiver, action = " + action);

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
        {
            // If the device extra is missing, handling of this broadcast stops and the listener is
            // never called.
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null)
            {
                Logger.error("BTActionBroadcastReceiver", "ACTION_ACL_CONNECTED - device is NULL");
                return;
            }
            final String btAddress = device.getAddress();
            Logger.debug("BTActionBroadcastReceiver", "ACTION_ACL_CONNECTED = " + btAddress);

            if (DeviceIdentifier.matchesFreedomDevice(device))
            {
                // The address is saved before the callback runs, so a listener that reads it back
                // sees this device.
                SharedPreferenceAccessor.setFreshAclConnectionAddress(context, btAddress);
                listener.onDeviceConnected(btAddress);
            } else
            {
                Logger.debug("BTActionBroadcastReceiver", "ACTION_ACL_CONNECTED - device is not compatible so will ignore.");
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
        {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null)
            {
                Logger.error("BTActionBroadcastReceiver", "ACTION_ACL_DISCONNECTED - device is NULL");
                return;
            }
            final String btAddress = device.getAddress();
            Logger.debug("BTActionBroadcastReceiver", "ACTION_ACL_DISCONNECTED = " + btAddress);

            if (DeviceIdentifier.matchesFreedomDevice(device))
            {
                // Only this device's own stored address is cleared, so another matching device
                // disconnecting leaves it alone.
                if (btAddress.equals(SharedPreferenceAccessor.getFreshAclConnectionAddress(context)))
                {
                    SharedPreferenceAccessor.clearFreshAclConnectionAddress(context);
                }
                // The listener hears of the disconnect even when the saved address belonged to a
                // different device and was left in place.
                listener.onDeviceDisconnected(btAddress);
            } else
            {
                Logger.debug("BTActionBroadcastReceiver", "ACTION_ACL_DISCONNECTED - device does not match a connected device so will ignore.");
            }

        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
        {
            // BluetoothDevice.ERROR is the fallback when the extra is absent. It matches no case,
            // so such a broadcast does nothing. Because only BOND_BONDED is passed on,
            // onBondStateChanged always receives that value.
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            switch (bondState)
            {
                case BluetoothDevice.BOND_NONE:
                    Logger.debug("BTActionBroadcastReceiver", "ACTION_BOND_STATE_CHANGED - Not Bonded");
                    break;
                case BluetoothDevice.BOND_BONDING:
                    Logger.debug("BTActionBroadcastReceiver", "ACTION_BOND_STATE_CHANGED - Bonding");
                    break;
                case BluetoothDevice.BOND_BONDED:
                    Logger.debug("BTActionBroadcastReceiver", "ACTION_BOND_STATE_CHANGED - Bonded");
                    listener.onBondStateChanged(bondState);
                    break;
            }
        }
    }

    /**
     * Each callback gets the address or bond state taken from the broadcast, on the thread that
     * runs onReceive.
     */
    interface ActionListener
    {
        void onDeviceConnected(final String btAddress);
        void onDeviceDisconnected(final String btAddress);
        void onBondStateChanged(final int bondState);
    }
}
