/*
 * Holds the A2DP profile proxy from the default Bluetooth adapter and uses it to find, log and
 * connect audio devices. The constructor only requests the proxy. It arrives later through the
 * service listener, which stores it on connect and clears it on disconnect. Until then,
 * connected-device queries return empty lists and connection attempts return without acting. When
 * a DeviceInfo is supplied, its device is connected as soon as the proxy arrives. Devices are
 * selected either by address prefix or, for the value "COMPATIBLE", by
 * DeviceIdentifier.matchesFreedomDevice.
 */
package com.a.a.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.a.equalizer.DeviceIdentifier;
import com.a.equalizer.DeviceInfo;
import com.quarinia.audio.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class BluetoothAudioProfileAccessor {
    private static final String TAG = "BluetoothAudioProfileAccessor";

    private Context context;
    private BluetoothAdapter adapter;
    /**
     * May be null when built through the one-argument constructor; then no connection is started
     * when the proxy arrives.
     */
    private DeviceInfo deviceInfo;

    private BluetoothProfile.ServiceListener serviceListener;
    /**
     * Written only by the service listener, so it is null until the A2DP service connects and
     * again after it disconnects; methods that query it check for null first.
     */
    private BluetoothA2dp a2dpProfile;

    public BluetoothAudioProfileAccessor(Context aContext) {
        this(aContext, null);
    }

    public BluetoothAudioProfileAccessor(Context aContext, DeviceInfo aDeviceInfo) {
        this.context = aContext;
        this.deviceInfo = aDeviceInfo;
        // getDefaultAdapter returns null on hardware without Bluetooth; bindProfileProxy then
        // skips the request and the proxy never arrives.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        // The listener must exist before bindProfileProxy runs, because getProfileProxy takes it
        // as its callback.
        this.serviceListener = createServiceListener();
        bindProfileProxy();
    }

    private BluetoothProfile.ServiceListener createServiceListener() {
        return new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Logger.debug(TAG, "BluetoothProfile.ServiceListener, onServiceConnected - Profile: " + profile);

                if (profile == BluetoothProfile.A2DP) {
                    // The cast holds because the profile id was just checked to be A2DP.
                    a2dpProfile = (BluetoothA2dp) proxy;
                    if (deviceInfo != null) {
                        // A device already held in the device info is connected as
                        // soon as the A2DP proxy becomes available.
                        forceAudioConnection(deviceInfo.getDevice());
                    }
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                Logger.debug(TAG, "BluetoothProfile.ServiceListener, onServiceDisconnected - Profile: " + profile);
                if (profile == BluetoothProfile.A2DP) {
                    a2dpProfile = null;
                }
            }
        };
    }

    private void bindProfileProxy() {
        if (adapter != null) {
            // The proxy is delivered asynchronously to onServiceConnected, not returned here.
            adapter.getProfileProxy(context, serviceListener, BluetoothProfile.A2DP);
        }
    }

    /**
     * Clean up resources.
     */
    public void destroy() {
        Logger.info(TAG, "destroy - closeProfileProxy");
        if (adapter != null) {
            adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
        }
    }

    /**
     * Connects the device over A2DP through the hidden connect method of the profile proxy.
     */
    public void forceAudioConnection(BluetoothDevice aDevice) {

        // Returning before the method lookup means nothing is logged when the proxy is not ready
        // yet.
        if (a2dpProfile == null) {
            return;
        }
        Method connect = getConnectMethod();

        Logger.debug(TAG, "forceAudioConnection - " + a2dpProfile + ", connect: " + connect + ", device: " + aDevice);

        if (connect == null || aDevice == null || a2dpProfile == null) {
            // A null device returns silently; only a missing connect method or proxy with a real
            // device logs a warning.
            if (aDevice != null) {
                Logger.warn(TAG, "forceAudioConnection - cannot invoke connect() method on device - Profile: " + a2dpProfile + ", connect: " + connect + ", device: " + aDevice.getName());
            }
            return;
        }

        try {
            // getDeclaredMethod can return a non-public method, and setAccessible lets invoke call
            // it anyway.
            connect.setAccessible(true);
            // An exception thrown inside connect arrives wrapped in InvocationTargetException and
            // is only logged, never rethrown.
            connect.invoke(a2dpProfile, aDevice);
            Logger.debug(TAG, "forceAudioConnection - connect invoked.");
        } catch (InvocationTargetException ex) {
            Logger.error(TAG, "forceAudioConnection - Unable to invoke connect(BluetoothDevice) method on proxy. " + ex.getMessage(), ex);
        } catch (IllegalAccessException ex) {
            Logger.error(TAG, "Illegal Access! " + ex.getMessage(), ex);
        } catch (IllegalArgumentException ex) {
            Logger.error(TAG, "Illegal Argument! API must have changed it's method signature." + ex.getMessage(), ex);
        }
    }

    private Method getConnectMethod() {

        try {
            // getDeclaredMethod searches only methods declared by BluetoothA2dp itself, not
            // inherited ones, and the lookup is repeated on every call.
            return BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
        } catch (NoSuchMethodException ex) {
            Logger.error(TAG, "Unable to find connect(BluetoothDevice) method in BluetoothA2dp proxy.");
        }

        // A null result makes forceAudioConnection log a warning and give up.
        return null;
    }

    /**
     * Never returns null: the empty list stands when the proxy is not connected.
     */
    public List<BluetoothDevice> findConnectedDevices(String addressPrefix) {

        List<BluetoothDevice> matchedDevices = new ArrayList<>();
        if (a2dpProfile != null) {
            matchedDevices = filterDevices(a2dpProfile.getConnectedDevices(), addressPrefix, "connected");
        }
        return matchedDevices;
    }

    public List<BluetoothDevice> findPairedDevices(String addressPrefix) {

        // Bonded devices come from the adapter, so this works without the A2DP proxy.
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        Log.d(TAG, "findMatchedPairedBTDevices - number of paired dev = " + pairedDevices.size());

        return filterDevices(pairedDevices, addressPrefix, "paired");
    }

    private List<BluetoothDevice> filterDevices(Collection<BluetoothDevice> devices, String addressPrefix, String deviceType) {
        List<BluetoothDevice> matchedDevices = new ArrayList<>();

        for (BluetoothDevice device : devices) {
            String address = device.getAddress();
            Log.i(TAG, "   " + deviceType + " device address = " + address);
            // "COMPATIBLE" switches from address matching to device identification; addressPrefix
            // must be non-null, since equals is called on it.
            if (addressPrefix.equals("COMPATIBLE")) {
                if (DeviceIdentifier.matchesFreedomDevice(device)) {
                    Log.i(TAG, "   matched " + deviceType + " device: " + device.getName() + " for prefix " + addressPrefix);
                    matchedDevices.add(device);
                }
            } else if (address.startsWith(addressPrefix, 0)) {
                Log.i(TAG, "   matched " + deviceType + " device: " + device.getName() + " for prefix " + addressPrefix);
                matchedDevices.add(device);
            }
        }
        return matchedDevices;
    }

    /**
     * Logs the Bluetooth Compatible disconnected devices.
     */
    public void logDisconnectedDevices() {
        if (a2dpProfile != null) {

            // Asks the proxy for devices in STATE_DISCONNECTED only; the header counts all of
            // them, while the lines list only compatible ones.
            List<BluetoothDevice> disconnectedDevices = a2dpProfile.getDevicesMatchingConnectionStates(new int[]{BluetoothProfile.STATE_DISCONNECTED});

            StringBuilder builder = new StringBuilder("connect() - BluetoothProfile disconnected devices: " + disconnectedDevices.size());
            for (BluetoothDevice device : disconnectedDevices) {
                if (device != null && DeviceIdentifier.matchesFreedomDevice(device)) {
                    appendDevice(builder, device, "    --> Compatible Disconnected device ");
                }
            }
            Logger.debug(TAG, builder.toString());
        }
    }

    /**
     * Builds the label followed by one line per connected and paired device. A label with no
     * devices appended is not logged at all, and isError picks error over warn level.
     */
    public void logDeviceState(String label, boolean isError) {

        StringBuilder builder = new StringBuilder(label);

        if (a2dpProfile != null) {
            List<BluetoothDevice> connectedDevices = a2dpProfile.getConnectedDevices();
            appendDevices(builder, connectedDevices, " -> connectedDevice: ");
        }

        // Paired devices are appended even when the proxy is absent.
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        appendDevices(builder, pairedDevices, " -> pairedDevice: ");

        String message = builder.toString();
        // The message grows past the label only when at least one device line was appended. For
        // example, with no connected or paired devices the two lengths are equal and nothing is
        // logged.
        if (message.length() > label.length()) {
            if (isError) {
                Logger.error(TAG, message);
            } else {
                Logger.warn(TAG, message);
            }
        }
    }

    private void appendDevices(StringBuilder aBuilder, Collection<BluetoothDevice> aDeviceCollection, String aLabel) {
        for (BluetoothDevice device : aDeviceCollection) {
            appendDevice(aBuilder, device, aLabel);
        }
    }

    private void appendDevice(StringBuilder aBuilder, BluetoothDevice aDevice, String aLabel) {
        // Each device starts a new line so the combined log entry lists one device per line.
        aBuilder.append(System.lineSeparator());
        aBuilder.append(aLabel).append(" ");
        aBuilder.append(aDevice.getName());
        aBuilder.append(", address prefix: ");
        aBuilder.append(addressPrefix(aDevice));
    }

    private String addressPrefix(BluetoothDevice aDevice) {

        if (aDevice != null) {
            // Android addresses have the form "XX:XX:XX:XX:XX:XX", so the first eight characters
            // are the first three octets with their two colons.
            return aDevice.getAddress().substring(0, 8);
        } else {
            return null;
        }
    }
}
