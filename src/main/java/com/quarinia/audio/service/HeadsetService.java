/*
 * Bound Android service that owns one communicator for a Bluetooth headset, turns its callbacks
 * into calls on six listener sets and app-wide broadcasts, and offers request and command methods
 * that clients reach through HeadsetBinder. onCreate builds the communicator and attaches a
 * callback listener. State callbacks update the connecting and connected flags, and a change in
 * connected sends a burst of requests to the headset. Each listener set is locked on itself, and
 * every notification loops over a copy, so listeners may register or unregister from inside a
 * callback. The request and query methods need both a true connected flag and a communicator,
 * while connect, reconnect, disconnect and sendEq need only the communicator; onDestroy clears the
 * listeners and destroys the communicator.
 */
package com.quarinia.audio.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.a.equalizer.DeviceCommunicator;
import com.a.equalizer.DeviceConnectionCommunicator;
import com.a.equalizer.DeviceType;
import com.a.equalizer.EqSettings;
import com.jaldero.equalizer.connection.BluetoothCommunicationState;
import com.quarinia.audio.controller.HeadsetEQMode;
import com.quarinia.audio.controller.event.DeviceConnectionBroadcastHandler;
import com.quarinia.audio.util.DateTimeHelper;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HeadsetService extends Service {
    /**
     * Returned by every onBind call, so all bound clients share one HeadsetBinder and therefore
     * this same instance.
     */
    private final IBinder binder = new HeadsetBinder();

    /**
     * A HashSet keeps each listener once, so registering the same object twice still gives one
     * callback per event; iteration order is unspecified, so listeners get no defined order.
     */
    private final Set<ConnectionListener> connectionListeners = new HashSet<>();
    private final Set<BatteryLevelListener> batteryLevelListeners = new HashSet<>();
    private final Set<FirmwareVersionListener> firmwareVersionListeners = new HashSet<>();
    private final Set<DeviceNameListener> deviceNameListeners = new HashSet<>();
    private final Set<DeviceOptimizationListener> optimizationListeners = new HashSet<>();
    private final Set<EqListener> eqListeners = new HashSet<>();

    /**
     * Overwritten with the scanning flag on every state callback, so it reflects only the latest
     * state report.
     */
    private boolean connecting = false;
    /**
     * The last connection state acted on; each new report is compared with it so that connect-time
     * requests and listener calls run once per transition, not once per callback.
     */
    private boolean connected = false;

    /**
     * Starts as INSTALLED, so the first connection asks the headset for its profile; sendEq
     * replaces it with the caller's mode, which decides whether later connections ask again.
     */
    private HeadsetEQMode eqMode = HeadsetEQMode.INSTALLED;
    // The optimization the headset last reported; null until it has reported one.
    private Boolean optimizationApplied;
    /**
     * Static, so it is shared by every instance in the process and outlives any one of them;
     * onCreate replaces it and onDestroy destroys it and sets it to null, which is why callbacks
     * and public methods check it for null.
     */
    private static DeviceCommunicator deviceCommunicator;

    /**
     * onConnected and onDisconnected follow real changes of the connected flag, while
     * onConnectionFailed comes from a state report that says the connection failed.
     */
    public interface ConnectionListener {
        void onConnectionFailed();
        void onConnected(BluetoothDevice connectedDevice);
        void onDisconnected();
    }

    public interface BatteryLevelListener {
        void onBatteryLevelSupplied(int batteryLevel);
    }

    public interface FirmwareVersionListener {
        void onFirmwareVersionSupplied(String firmwareVersion);
    }

    public interface DeviceNameListener {
        void onDeviceNameSupplied(String deviceName);
    }

    public interface DeviceOptimizationListener {
        void onOptimizationSupplied(Integer currentProfile, String userProfileName, boolean applied);
    }

    public interface EqListener {
        void onEqSupplied(EqSettings eqSettings);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("HeadsetService", "onCreate - remove last Connect Attempt address");
        // Cleared on every creation, so a new service instance starts with no stored
        // connect-attempt address.
        SharedPreferenceAccessor.clearLastConnectAttemptAddress(getApplicationContext());
        logState();
        // Without this every public method finds the communicator null and does nothing beyond
        // logging.
        initBACService();
    }

    /**
     * Cancels a connection in progress but keeps the communicator, unlike onDestroy, which
     * destroys it; onUnbind calls this.
     */
    public void stopCommunicator() {
        if (deviceCommunicator != null) {
            deviceCommunicator.cancelConnection();
        }
    }

    /**
     * Debug logging only; calling it changes no state.
     */
    public void logState() {
        Logger.debug("HeadsetService", "HeadsetService - " + this + ": connectionListeners: " + connectionListeners.size() +
                ", batteryLevelListeners: " + batteryLevelListeners + ", firmwareVersionListeners: " + firmwareVersionListeners +
                ", deviceNameListeners: " + deviceNameListeners + ", eqListeners: " + eqListeners);
    }

    public boolean isConnected() {
        return connected;
    }

    public HeadsetEQMode getEqMode() {
        return eqMode;
    }

    /**
     * Hands bound clients a direct reference to the service so they can call its public methods; a
     * plain Binder like this works only for clients in the same process.
     */
    public class HeadsetBinder extends Binder {
        public HeadsetService getService() {
            return HeadsetService.this;
        }
    }

    /**
     * Builds a new communicator on the application context and installs the listener whose
     * callbacks drive every notification in this service.
     */
    private void initBACService() {
        Logger.debug("HeadsetService", "initBACService");

        deviceCommunicator = new DeviceConnectionCommunicator(getApplicationContext());
        deviceCommunicator.setListener(new DeviceCommunicator.CommunicatorListener() {
            @Override
            public void onDeviceStateChanged(BluetoothCommunicationState btState) {
                Logger.debug("HeadsetService", "onDeviceStateNotification - " + btState);
                // Scanning takes precedence: while a report says scanning, only the connecting
                // broadcast goes out and the same report's connected and failed flags are not
                // examined.
                connecting = btState.isScanning();
                if (connecting) {
                    DeviceConnectionBroadcastHandler.broadcastConnecting();
                }
                else {
                    // This local shadows the field; the field changes only inside
                    // onConnectedStateChanged.
                    boolean connected = btState.isConnected();
                    // Two connected reports in a row give one onConnected, because the second one
                    // finds the field already true.
                    if (isConnectionStateChanged(connected)) {
                        onConnectedStateChanged(connected);
                    }
                    // A failed connection raises onConnectionFailed and a disconnected broadcast even
                    // when the stored connected flag did not change.
                    if (btState.isConnectionFailed()) {
                        notifyDeviceDisconnected();
                    }
                }
            }

            @Override
            public void onBatteryLevel(int batteryLevel) {
                // onDestroy may have nulled the communicator before a late callback arrives.
                if (deviceCommunicator == null) return;

                // Records the time of this battery report in milliseconds from DateTimeHelper.
                SharedPreferenceAccessor.setLastBatteryCheckTimestamp(getApplicationContext(), DateTimeHelper.now().getMillis());
                Logger.info("HeadsetService", "onBatteryInfoReceived - BATTERY CHECK: Battery Level: " + batteryLevel);
                Logger.debug("HeadsetService", "onBatteryInfoReceived - device version: " + deviceCommunicator.getVersion());

                for(BatteryLevelListener listener : copyBatteryLevelListeners()) {
                    listener.onBatteryLevelSupplied(batteryLevel);
                }
                // Listeners hear the level first; the full device state is broadcast afterwards.
                DeviceConnectionBroadcastHandler.broadcastConnectedDeviceState(deviceCommunicator.getDeviceState());
            }

            @Override
            public void onFirmwareVersionChanged(String firmwareVersion) {
                Logger.info("HeadsetService", "onBatAndCatReadBTDeviceState - Firmware Version: " + firmwareVersion);

                for (FirmwareVersionListener listener : copyFirmwareVersionListeners()) {
                    listener.onFirmwareVersionSupplied(firmwareVersion);
                }
            }

            @Override
            public void onDeviceNameChanged(String deviceName) {
                if (deviceCommunicator == null) return;

                BluetoothDevice connectedDevice = deviceCommunicator.getConnectedDevice();
                Logger.debug("HeadsetService", "onDeviceNameSupplied - deviceName: " + deviceName);
                // Without a connected device there is no address to compare, so the reported name
                // is dropped and no listener is notified.
                if (connectedDevice != null) {
                    String address = connectedDevice.getAddress();
                    // Stored headset values are pruned before the display name is chosen, because
                    // determineDisplayDeviceName reads the stored name that this step may remove.
                    clearPrefsForNewConnection(address);
                    String displayDeviceName = determineDisplayDeviceName(deviceName);
                    Logger.debug("HeadsetService", "onDeviceNameSupplied - using display name: " + displayDeviceName);
                    for (DeviceNameListener listener : copyDeviceNameListeners()) {
                        Logger.info(this, "onDeviceNameSupplied - notifying a device name listener");
                        listener.onDeviceNameSupplied(displayDeviceName);
                    }
                }
            }

            @Override
            public void onSettingsChanged(EqSettings eqSettings) {
                Logger.debug("HeadsetService", "onEqSupplied - onEqSupplied");
                for (EqListener listener : copyEqListeners()) {
                    listener.onEqSupplied(eqSettings);
                }
            }

            @Override
            public void onDeviceProfileChanged(Integer currentProfile, String userProfileName, boolean optimizationApplied) {
                Logger.debug("HeadsetService", "onOptimizationSupplied - applied: " + optimizationApplied);
                // Cached so getDeviceDetails can answer later without asking the headset again.
                HeadsetService.this.optimizationApplied = optimizationApplied;
                for (DeviceOptimizationListener listener : copyOptimizationListeners()) {
                    Logger.info(this, "onOptimizationSupplied - notifying a device optimization listener - optimizationApplied: " + optimizationApplied);
                    listener.onOptimizationSupplied(currentProfile, userProfileName, optimizationApplied);
                }
            }

            // Runs on every device name report; its two checks are independent and each may remove
            // stored headset data.
            private void clearPrefsForNewConnection(String address) {
                Context applicationContext = getApplicationContext();
                clearLastConnectedValuesWhenDifferentDeviceConnected(applicationContext, address);
                clearHeadsetNameAfter24hours(applicationContext);
            }

            // Resets stored headset data only when an address is stored and differs from the
            // current one; a null or empty stored address, or the same address, leaves everything
            // in place.
            private void clearLastConnectedValuesWhenDifferentDeviceConnected(Context applicationContext, String address) {
                String lastConnectedAddress = SharedPreferenceAccessor.getLastConnectedHeadsetAddress(applicationContext);
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(lastConnectedAddress) && !org.apache.commons.lang3.StringUtils.equals(address, lastConnectedAddress)) {
                    Logger.debug("HeadsetService", "clearLastConnectedValuesWhenDifferentDeviceConnected - connected to different device - removing prefs");
                    SharedPreferenceAccessor.resetPreviouslyPairedHeadphones(applicationContext);
                }
            }

            // A timestamp of zero or less counts as nothing saved. Otherwise the stored name and
            // its timestamp are removed once a day has passed; for example, a name saved at noon
            // is removed by the first name report after noon on the next day.
            private void clearHeadsetNameAfter24hours(Context applicationContext) {
                long lastConnectedTimestamp = SharedPreferenceAccessor.getLastConnectedHeadsetSavedTimestamp(applicationContext);
                Logger.debug("HeadsetService", "clearHeadsetNameAfter24hours lastConnectedTimestamp: " + lastConnectedTimestamp);
                if (lastConnectedTimestamp > 0) {
                    org.joda.time.DateTime lastConnectedDate = new org.joda.time.DateTime(lastConnectedTimestamp);
                    Logger.debug("HeadsetService", "clearHeadsetNameAfter24hours lastConnectedDate: " + lastConnectedDate.toString());
                    if (lastConnectedDate.plusDays(1).isBeforeNow()) {
                        Logger.debug("HeadsetService", "clearHeadsetNameAfter24hours removing old connected headset name");
                        SharedPreferenceAccessor.clearLastConnectedHeadsetName(applicationContext);
                        SharedPreferenceAccessor.clearLastConnectedHeadsetSavedTimestamp(applicationContext);
                    }
                }
            }
        });
    }

    /**
     * Order of preference: the stored name when it belongs to the connected address and has text,
     * then the supplied name, then the communicator's name when the supplied one is null, then the
     * Bluetooth device's own name when what remains is null or blank.
     */
    private String determineDisplayDeviceName(String deviceName) {
        if (deviceName == null) {
            deviceName = deviceCommunicator.getDeviceName();
        }

        String lastConnectedHeadsetName = SharedPreferenceAccessor.getLastConnectedHeadsetName(getApplicationContext());
        if (isLastConnectedHeadset(lastConnectedHeadsetName)) {
            Logger.debug("HeadsetService", "determineDisplayDeviceName - Using lastConnectedHeadsetName: " + lastConnectedHeadsetName);
            deviceName = lastConnectedHeadsetName;
        }
        else if (deviceName == null || deviceName.trim().isEmpty()) {
            deviceName = getConnectedDeviceName();
            Logger.debug("HeadsetService", "determineDisplayDeviceName - Device Name is Blank. Using connected device default name.");
        }
        Logger.debug("HeadsetService", "determineDisplayDeviceName deviceName: " + deviceName);
        return deviceName;
    }

    /**
     * True only when the stored address equals the connected device's address and the stored name
     * has non-whitespace text; callers must ensure a device is connected, since its address is
     * read without a check.
     */
    private boolean isLastConnectedHeadset(String lastConnectedHeadsetName) {
        String lastConnectedAddress = SharedPreferenceAccessor.getLastConnectedHeadsetAddress(getApplicationContext());
        String connectedAddress = deviceCommunicator.getConnectedDevice().getAddress();
        return org.apache.commons.lang3.StringUtils.equals(lastConnectedAddress, connectedAddress)
                && lastConnectedHeadsetName != null
                && !lastConnectedHeadsetName.trim().isEmpty();
    }

    /**
     * Returns the scanning flag from the most recent state report.
     */
    public boolean isConnecting() {
        logState();
        Logger.info("HeadsetService", "isConnecting? " + connecting);
        return connecting;
    }

    private boolean isConnectionStateChanged(boolean connected) {
        return this.connected != connected;
    }

    /**
     * On a connection this asks for state and firmware, the name, the static name and the
     * optimization, and the EQ profile only in INSTALLED mode; then it notifies listeners and
     * sends the device-detected broadcast. On a disconnection only the listeners and the
     * disconnected broadcast run.
     */
    private void onConnectedStateChanged(boolean connected) {
        logState();
        // Must be stored before the requests below, because each request method checks this flag
        // and would send nothing while it is still false.
        this.connected = connected;
        Logger.info("HeadsetService", "Connected = " + this.connected + ", headsetEqMode: " + eqMode);
        if (this.connected) {
            requestStateAndBattery();
            requestDeviceName();
            requestStaticDeviceName();
            requestDeviceOptimization();
            if (eqMode == HeadsetEQMode.INSTALLED) {
                Logger.info("HeadsetService", "onConnectedStateChanged - requestEQ");
                requestEq();
            }
        }

        notifyConnectionListeners(connected);

        // Sent only after every connection listener has been told of the connection.
        if (this.connected) {
            sendDeviceDetectedBroadcast();
        }
    }

    public String getDeviceAddressPrefix() {
        // Returns the first eight characters of the address, which in the colon-separated form
        // getAddress returns is the first three octets; with no connected device it returns an
        // empty string.
        return getConnectedDevice() != null ?  getConnectedDevice().getAddress().substring(0, 8) : "";
    }

    /**
     * The result only says whether the requests were sent, not that the headset answered.
     */
    public boolean requestStateAndBattery() {
        if (connected && deviceCommunicator != null) {
            Logger.debug("HeadsetService", "requestStateAndBattery - askDeviceState");
            deviceCommunicator.askDeviceState();
            deviceCommunicator.askDeviceFirmware();
            return true;
        }
        return false;
    }

    public boolean requestDeviceName() {
        if (connected && deviceCommunicator != null) {
            Logger.debug("HeadsetService", "requestDeviceName - askDeviceName");
            deviceCommunicator.askDeviceName();
            return true;
        }
        return false;
    }

    public boolean requestStaticDeviceName() {
        if (connected && deviceCommunicator != null) {
            Logger.debug("HeadsetService", "requestStaticDeviceName - askStaticDeviceName");
            deviceCommunicator.askStaticDeviceName();
            return true;
        }
        return false;
    }

    public void requestDeviceOptimization() {
        if (connected && deviceCommunicator != null) {
            Logger.debug("HeadsetService", "requestDeviceOptimization - askDeviceOptimization");
            deviceCommunicator.askDeviceOptimized();
        }
    }

    /**
     * Sends the flag to the headset but leaves optimizationApplied alone; that field changes only
     * when the headset reports a profile.
     */
    public void applyOptimization(boolean optimized) {
        if (connected && deviceCommunicator != null) {
            Logger.debug("HeadsetService", "applyOptimization - name: " + optimized);
            deviceCommunicator.setOptimized(optimized);
        }
    }

    /**
     * Passing null makes the name lookup start from the communicator's current name rather than a
     * freshly reported one.
     */
    public String getDeviceName() {
        if (connected && deviceCommunicator != null) {
            Logger.debug("HeadsetService", "getDeviceName");
            return determineDisplayDeviceName(null);
        }
        return null;
    }

    /**
     * Name, time and address are stored only after the headset accepts the rename, so this name is
     * preferred for this address until a day has passed or a different device connects.
     */
    public boolean setDeviceName(String name) {
        if (connected && deviceCommunicator != null) {
            Logger.debug("HeadsetService", "setDeviceName - name: " + name);
            boolean success = deviceCommunicator.renameDevice(name);
            if (success) {
                Logger.debug("HeadsetService", "setDeviceName - storing: " + name);
                SharedPreferenceAccessor.setLastConnectedHeadsetName(this, name);
                SharedPreferenceAccessor.setLastConnectedHeadsetSavedTimestamp(this, DateTimeHelper.now().getMillis());
                SharedPreferenceAccessor.setLastConnectedHeadsetAddress(this, deviceCommunicator.getConnectedDevice().getAddress());
            }
            return success;
        }
        return false;
    }

    /**
     * The headset's optimize mode as an analytics label, or null until the headset reports it.
     */
    public String getDeviceDetails() {
        if (optimizationApplied == null) {
            return null;
        }
        return optimizationApplied ? "Optimized" : "Not Optimized";
    }

    /**
     * Returns null when not connected or when there is no communicator.
     */
    public String getFirmwareVersion() {
        if (connected && deviceCommunicator != null) {
            Logger.info("HeadsetService", "getFirmwareVersion");
            return deviceCommunicator.getFirmware();
        }
        return null;
    }

    public boolean requestEq() {
        if (connected && deviceCommunicator != null) {
            Logger.info("HeadsetService", "requestEQ - askDeviceProfile");
            deviceCommunicator.askDeviceProfile();
            return true;
        }
        return false;
    }

    /**
     * Broadcasts connecting before starting, so receivers see it without waiting for the first
     * scanning report.
     */
    public void connectToCompatibleHeadset() {
        if (deviceCommunicator != null) {
            DeviceConnectionBroadcastHandler.broadcastConnecting();
            deviceCommunicator.connectToCompatibleDevice();
        }
        else {
            Logger.error("HeadsetService", "connectToCompatibleHeadset() called, but deviceCommunicator was NULL.");
        }
    }

    public void connect(String address) {
        logState();
        if (deviceCommunicator != null) {
            DeviceConnectionBroadcastHandler.broadcastConnecting();
            deviceCommunicator.connect(address);
        }
        else {
            Logger.error("HeadsetService", "connect() called, but deviceCommunicator was NULL.");
        }
    }

    /**
     * Passes true to forceConnect and sends the connecting broadcast first, as the other connect
     * methods do.
     */
    public boolean reconnect() {
        if (deviceCommunicator != null) {
            Logger.debug("HeadsetService", "reconnect");
            DeviceConnectionBroadcastHandler.broadcastConnecting();
            deviceCommunicator.forceConnect(true);
        }
        return false;
    }

    /**
     * The connected flag is not changed here; it changes only through onConnectedStateChanged when
     * a later state report arrives.
     */
    public void disconnect() {
        logState();
        if (deviceCommunicator != null) {
            Logger.debug("HeadsetService", "disconnect");
            deviceCommunicator.disconnect();
        }
    }

    /**
     * The mode is stored even when there is no communicator, so it still decides whether the next
     * connection asks for the EQ. The settings are applied and the device state is requested right
     * after.
     */
    public void sendEq(EqSettings eqSettings, HeadsetEQMode eqMode) {
        this.eqMode = eqMode;
        if (deviceCommunicator != null) {
            Logger.info("HeadsetService", "sendEQ - device state: " + deviceCommunicator.getDeviceState());
            Logger.info("HeadsetService", "sendEQ ->");
            // Band indices are cast to byte for the getters; with five bands the loop logs indices
            // 0 to 4.
            for (int i = 0; i < eqSettings.getBandCount(); i++) {
                byte eqBand = (byte)i;
                Logger.debug("HeadsetService", "EQ: frq[" + i + "]=" + eqSettings.getFrequency(eqBand) + ", q[" + i + "]=" + eqSettings.getQ(eqBand) + ", gain[" + i + "]=" + eqSettings.getGain(eqBand));
            }
            deviceCommunicator.applySettings(eqSettings);
            Logger.info("HeadsetService", "askDeviceState after sendEQ");
            deviceCommunicator.askDeviceState();
        }
    }

    /**
     * Null when there is no communicator; otherwise whatever the communicator reports.
     */
    public BluetoothDevice getConnectedDevice() {
        return deviceCommunicator != null ? deviceCommunicator.getConnectedDevice() : null;
    }

    public String getConnectedDeviceName() {
        BluetoothDevice connectedDevice = getConnectedDevice();
        if (connectedDevice != null) {
            return connectedDevice.getName();
        }
        return null;
    }

    /**
     * Returns null when there is no communicator or no connected device; otherwise the
     * communicator's device type.
     */
    public DeviceType getConnectedDeviceType() {
        Logger.info("HeadsetService", "getConnectedDeviceType");

        DeviceType deviceType = null;

        if (deviceCommunicator != null && deviceCommunicator.getConnectedDevice() != null) {
            deviceType = deviceCommunicator.getDeviceType();
            Logger.debug("HeadsetService", "getConnectedDeviceType - " + deviceType.name());
        }
        else {
            Logger.debug("HeadsetService", "getConnectedDeviceType - device version is empty. Connected device type is not yet known - return null type." );
        }
        return deviceType;
    }

    /**
     * The broadcast goes out before the listener callbacks, and the connected device is read once,
     * so every listener gets the same object.
     */
    private void notifyConnectionListeners(boolean connected) {
        logState();

        Logger.debug("HeadsetService", "notifyConnectionListeners - connected: " + connected);
        BluetoothDevice connectedDevice = getConnectedDevice();

        if (connected) {
            DeviceConnectionBroadcastHandler.broadcastConnected(connectedDevice);
        } else {
            DeviceConnectionBroadcastHandler.broadcastDisconnected();
        }

        Logger.info("HeadsetService", "notifyConnectionListeners");
        for (ConnectionListener listener : copyConnectionListeners()) {
            Logger.info("HeadsetService", "notifyConnectionListeners - listener: " + listener);
            if (connected) {
                listener.onConnected(connectedDevice);
            }
            else {
                listener.onDisconnected();
            }
        }
    }

    /**
     * Copying under the lock and looping outside it keeps the lock free while listener code runs,
     * and lets a listener register or unregister during its callback without a
     * ConcurrentModificationException.
     */
    private List<ConnectionListener> copyConnectionListeners() {
        synchronized (connectionListeners) {
            return new ArrayList<>(connectionListeners);
        }
    }

    private List<BatteryLevelListener> copyBatteryLevelListeners() {
        synchronized (batteryLevelListeners) {
            return new ArrayList<>(batteryLevelListeners);
        }
    }

    private List<FirmwareVersionListener> copyFirmwareVersionListeners() {
        synchronized (firmwareVersionListeners) {
            return new ArrayList<>(firmwareVersionListeners);
        }
    }

    private List<DeviceNameListener> copyDeviceNameListeners() {
        synchronized (deviceNameListeners) {
            return new ArrayList<>(deviceNameListeners);
        }
    }

    private List<DeviceOptimizationListener> copyOptimizationListeners() {
        synchronized (optimizationListeners) {
            return new ArrayList<>(optimizationListeners);
        }
    }

    private List<EqListener> copyEqListeners() {
        synchronized (eqListeners) {
            return new ArrayList<>(eqListeners);
        }
    }

    /**
     * Unlike notifyConnectionListeners, this sends onConnectionFailed rather than onDisconnected
     * and does not change the connected flag.
     */
    private void notifyDeviceDisconnected() {
        // Listeners hear first and the broadcast follows, the reverse of the order in
        // notifyConnectionListeners.
        for (ConnectionListener listener : copyConnectionListeners()) {
            listener.onConnectionFailed();
        }
        DeviceConnectionBroadcastHandler.broadcastDisconnected();
    }

    /**
     * Sent only when the battery-notification preference is on. It carries the connected device
     * under the standard Bluetooth extra key through LocalBroadcastManager, so only receivers in
     * this process get it.
     */
    private void sendDeviceDetectedBroadcast() {
        Context context = getApplicationContext();
        if (SharedPreferenceAccessor.isDisplayBatteryNotifications(context)) {
            logState();

            BluetoothDevice device = getConnectedDevice();
            Intent deviceDetectedBroadcast = new Intent("com.quarinia.audio.app_detected_device");
            deviceDetectedBroadcast.putExtra(BluetoothDevice.EXTRA_DEVICE, device);

            Logger.info("HeadsetService", "Send broadcast com.quarinia.audio.app_detected_device");
            LocalBroadcastManager.getInstance(context).sendBroadcast(deviceDetectedBroadcast);
        }
    }

    /**
     * Locks the same set the copy method locks, so a notification copy never sees a half-finished
     * add.
     */
    public void registerConnectionListener(ConnectionListener listener) {
        synchronized (connectionListeners) {
            Logger.debug("HeadsetService", "registerConnectionListener " + listener);
            connectionListeners.add(listener);
        }
    }

    public void unregisterConnectionListener(ConnectionListener listener) {
        synchronized (connectionListeners) {
            Logger.debug("HeadsetService", "unregisterConnectionListener " + listener);
            connectionListeners.remove(listener);
        }
    }

    public void registerBatteryLevelListener(BatteryLevelListener listener) {
        synchronized (batteryLevelListeners) {
            Logger.debug("HeadsetService", "registerBatteryLevelListener - " + listener);
            batteryLevelListeners.add(listener);
        }
    }

    public void unregisterBatteryLevelListener(BatteryLevelListener listener) {
        synchronized (batteryLevelListeners) {
            Logger.debug("HeadsetService", "unregisterBatteryLevelListener - " + listener);
            batteryLevelListeners.remove(listener);
        }
    }

    public void registerDeviceNameListener(DeviceNameListener listener) {
        synchronized (deviceNameListeners) {
            Logger.debug("HeadsetService", "registerDeviceNameListener " + listener);
            deviceNameListeners.add(listener);
        }
    }

    public void registerDeviceOptimizationListener(DeviceOptimizationListener listener) {
        synchronized (optimizationListeners) {
            Logger.debug("HeadsetService", "registerDeviceOptimizationListener " + listener);
            optimizationListeners.add(listener);
        }
    }

    public void registerEQListener(EqListener listener) {
        synchronized (eqListeners) {
            Logger.debug("HeadsetService", "registerEQListener " + listener);
            eqListeners.add(listener);
        }
    }

    public void registerFirmwareVersionListener(FirmwareVersionListener listener) {
        synchronized (firmwareVersionListeners) {
            Logger.debug("HeadsetService", "registerFirmwareVersionListener " + listener);
            firmwareVersionListeners.add(listener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("HeadsetService", "onBind - this: " + this);
        logState();
        return binder;
    }

    /**
     * If the system kills the process after a start, the service is not recreated until something
     * starts or binds it again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    /**
     * Android calls this once every client has unbound; it cancels any connection attempt but
     * leaves destroying the communicator to onDestroy.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug("HeadsetService", "onUnbind - this: " + this);
        logState();
        stopCommunicator();
        return super.onUnbind(intent);
    }

    public void unregisterDeviceNameListener(DeviceNameListener listener) {
        synchronized (deviceNameListeners) {
            Logger.debug("HeadsetService", "unregisterDeviceNameListener " + listener);
            deviceNameListeners.remove(listener);
        }
    }

    public void unregisterDeviceOptimizationListener(DeviceOptimizationListener listener) {
        synchronized (optimizationListeners) {
            Logger.debug("HeadsetService", "unregisterDeviceOptimizationListener " + listener);
            optimizationListeners.remove(listener);
        }
    }

    public void unregisterEQListener(EqListener listener) {
        synchronized (eqListeners) {
            Logger.debug("HeadsetService", "unregisterEQListener " + listener);
            eqListeners.remove(listener);
        }
    }

    public void unregisterFirmwareVersionListener(FirmwareVersionListener listener) {
        synchronized (firmwareVersionListeners) {
            Logger.debug("HeadsetService", "unregisterFirmwareVersionListener " + listener);
            firmwareVersionListeners.remove(listener);
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug("HeadsetService", "HeadsetService - onDestroy()");
        super.onDestroy();

        logState();

        // Removes the foreground notification if the service was running in the foreground.
        stopForeground(true);

        // Listeners are cleared before the communicator is destroyed, so callbacks that still
        // arrive reach no listeners and, after the null assignment, return early where they check
        // for it.
        clearSet(eqListeners);
        clearSet(connectionListeners);
        clearSet(deviceNameListeners);
        clearSet(batteryLevelListeners);
        clearSet(firmwareVersionListeners);
        clearSet(optimizationListeners);

        if (deviceCommunicator != null) {
            Logger.debug("HeadsetService", "HeadsetService - Destroy DeviceCommunicator");
            deviceCommunicator.destroy();
            deviceCommunicator = null;
        }
    }

    /**
     * Locks each set on itself, the same lock its register, unregister and copy methods use.
     */
    private void clearSet(Set set) {
        synchronized (set) {
            set.clear();
        }
    }
}
