package com.jaldero.equalizer.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.a.equalizer.CommunicationHandler;
import com.a.equalizer.ConnectionEvent;
import com.a.equalizer.DeviceInfo;
import com.a.a.bluetooth.BluetoothAudioProfileAccessor;
import com.a.a.bluetooth.ClassicConnectionCommunicator;
import com.a.a.bluetooth.ConnectionCommunicator;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;

import java.util.List;

/**
 * Handles Bluetooth device connection.
 */
public class BTDeviceConnectionHandler extends Handler {

    private static final String TAG = "BTDeviceConnectionHandler";

    private static final int CHECK_BT_AVAILABILITY = 1;
    private static final int CHECK_BT_ENABLED = 2;
    private static final int RECONNECT_BT_DEVICE = 5;
    private static final int CONNECT_BT_DEVICE = 8;
    private static final int DISCONNECT = 9;

    /**
     * Bluetooth Adapter
     */
    BluetoothAdapter adapter;

    /**
     * Connection communicator for inter-operability with a headset device.
     */
    private ConnectionCommunicator connection;

    /**
     * Both connecting paths start with this communicator. fallbackConnection is only ever
     * destroyed here.
     */
    private ConnectionCommunicator pendingConnection;

    private ConnectionCommunicator fallbackConnection;

    private Context context;
    private BluetoothAudioProfileAccessor deviceFinder;
    private CommunicationHandler stateHandler;
    private DeviceInfo deviceInfo;


    public BTDeviceConnectionHandler(Context aContext, DeviceInfo aDeviceInfo, CommunicationHandler aHandler) {
        this.context = aContext;
        this.deviceInfo = aDeviceInfo;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.stateHandler = aHandler;
        this.deviceFinder = new BluetoothAudioProfileAccessor(context, deviceInfo);
        // Setup has to finish before checkAvailability so that the queued messages find connection
        // and pendingConnection already set.
        setupConnection(aContext, aHandler);
        checkAvailability();
    }

    private void setupConnection(Context context, CommunicationHandler aHandler) {
        pendingConnection = new ClassicConnectionCommunicator(context, deviceFinder);
        pendingConnection.initialize(aHandler, connectionListener);
        connection = pendingConnection;
    }

    /**
     * Dispatches the connection workflow messages.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case CHECK_BT_AVAILABILITY:
                Logger.debug(TAG, "CHECK_BT_AVAILABILITY");
                checkBluetoothAvailable(msg);
                break;

            case CHECK_BT_ENABLED:
                Logger.debug(TAG, "CHECK_BT_ENABLED");
                initializeState(msg);
                break;

            /*
             * Try to reconnect to a currently connected device using Classic Bluetooth.
             */
            case RECONNECT_BT_DEVICE:
                Logger.debug(TAG, "RECONNECT_BT_DEVICE");
                reconnectClassicDevice(msg);
                break;

            case CONNECT_BT_DEVICE:
                Logger.debug(TAG, "CONNECT_BT_DEVICE");
                connectClassicDevice(msg);
                break;

            case DISCONNECT:
                Logger.debug(TAG, "DISCONNECT");
                disconnect();
                break;
        }
    }

    public void checkAvailability() {
        // No prefix is sent here, so the chain ends after the enabled check and no connection is
        // attempted.
        sendMessage(obtainMessage(CHECK_BT_AVAILABILITY));
    }

    /**
     * Attempt to connect to a Bluetooth device matching the given address prefix.
     */
    public void requestConnection(String bluetoothAddressPrefix) {
        // Idle is reported at once, before the asynchronous checks run.
        notifyState(BluetoothCommunicationState.idle());
        sendMessage(obtainMessage(CHECK_BT_AVAILABILITY, bluetoothAddressPrefix));
    }

    /**
     * Disconnect from the currently connected device.
     */
    public void requestDisconnect() {
        sendMessage(obtainMessage(DISCONNECT));
    }

    /**
     * Notify the Listener with the current state.
     *
     * @param state The new state.
     */
    private void notifyState(BluetoothCommunicationState state) {
        Logger.info(TAG, "setState " + state);

        stateHandler.obtainMessage(ConnectionEvent.STATE_CHANGED.getCode(), state)
                .sendToTarget();
    }

    private void checkBluetoothAvailable(Message msg) {
        if (adapter == null) { // Phone does not support Bluetooth.
            Logger.debug(TAG, "Bluetooth is not available!");
            notifyState(BluetoothCommunicationState.noBluetooth());
        } else {
            // Putting the next step at the front of the queue keeps the steps of one request
            // together ahead of other queued messages.
            sendMessageAtFront(CHECK_BT_ENABLED, msg);
        }
    }

    private void initializeState(Message msg) {
        if (adapter.isEnabled()) {
            Logger.debug(TAG, "initializeBTState - BT is enabled");
            notifyState(BluetoothCommunicationState.idle());

            // Only a message carrying a prefix, which comes from requestConnection, goes on to
            // connecting.
            if (msg.obj != null) {
                // if initializeBT results from user's effort to connect, seek and connect
                // paired devices (with matched prefix)
                sendMessageAtFront(RECONNECT_BT_DEVICE, msg);
            }
        } else { // BT is NOT enabled
            Logger.debug(TAG, "initializeBTState - BT is NOT enabled");
            notifyState(BluetoothCommunicationState.bluetoothDisabled());
        }
    }

    /**
     * Reconnect to a currently connected device matching the prefix.
     */
    private void reconnectClassicDevice(Message msg) {

        String deviceAddressPrefix = (String) msg.obj;
        Logger.debug(TAG, "reconnectBTClassicDevice - " + deviceAddressPrefix);

        // Returns empty until the A2DP proxy is bound, so early requests fall through to the
        // paired-device path.
        List<BluetoothDevice> connectedDevices = deviceFinder.findConnectedDevices(deviceAddressPrefix);
        if (!connectedDevices.isEmpty()) {

            // The reconnecting flag is true when an already connected device is reused and false
            // on the paired path.
            SharedPreferenceAccessor.setReconnectingConnectedDevice(context, true);

            if (deviceAddressPrefix.equals("COMPATIBLE")) {
                notifyState(BluetoothCommunicationState.reconnectingCompatible());
            } else {
                notifyState(BluetoothCommunicationState.reconnectingActive());
            }

            startConnection(pendingConnection, connectedDevices);
        } else {
            // attempt to connect to a matching paired device
            deviceFinder.logDisconnectedDevices();
            // The same message arguments are passed on, so the prefix reaches
            // connectClassicDevice.
            sendMessageAtFront(CONNECT_BT_DEVICE, msg);
        }
    }

    /**
     * Connect to one of the paired devices (the device matching the prefix).
     */
    private void connectClassicDevice(Message msg) {

        String deviceAddressPrefix = (String) msg.obj;
        Logger.debug(TAG, "connectBTClassicDevice - " + msg.obj);

        List<BluetoothDevice> matchedPairedDevices = deviceFinder.findPairedDevices(deviceAddressPrefix);

        SharedPreferenceAccessor.setReconnectingConnectedDevice(context, false);

        if (deviceAddressPrefix.equals("COMPATIBLE")) {
            notifyState(BluetoothCommunicationState.connectingCompatiblePaired());
        } else {
            notifyState(BluetoothCommunicationState.connectingPaired());
        }

        // Connecting states are reported even if nothing matched; startConnection then does
        // nothing and no further state follows.
        startConnection(pendingConnection, matchedPairedDevices);
    }

    private void sendMessageAtFront(int aCode, Message msg) {
        if (msg != null) {
            // A new message is obtained because the original is recycled after handleMessage
            // returns.
            sendMessageAtFrontOfQueue(obtainMessage(aCode, msg.arg1, msg.arg2, msg.obj));
        } else {
            sendMessageAtFrontOfQueue(obtainMessage(aCode));
        }
    }

    /**
     * Sends the given data over the current connection.
     */
    public void sendData(byte[] data) {
        if (connection != null) {
            connection.write(data);
        }
    }

    /**
     * Start the connection with a list of matched devices.
     *
     * @param connectedDevices List of devices matching the requested address prefix.
     */
    private void startConnection(ConnectionCommunicator connection, List<BluetoothDevice> connectedDevices) {
        if (!connectedDevices.isEmpty()) {
            // connection is switched only when there are devices to try, so an empty match keeps
            // the previous communicator.
            this.connection = connection;
            connection.connect(connectedDevices);
        }
    }

    /**
     * Disconnect the currently connected device.
     */
    private void disconnect() {
        if (connection != null) {
            Logger.info(TAG, "disconnect()");
            connection.disconnect();
        }
    }

    private ConnectionCommunicator.ConnectionListener connectionListener = new ConnectionCommunicator.ConnectionListener() {
        @Override
        public void onDeviceConnected(BluetoothDevice aDevice) {
            Logger.info(TAG, "onBluetoothDeviceChange - " + aDevice);
            if (aDevice == null) {
                // A null device means disconnection, so the device info is reset before the null is
                // stored.
                deviceInfo.reset();
            }
            deviceInfo.setDevice(aDevice);
        }
    };

    public void pause() {
        if (connection != null) {
            connection.logOpenSockets();
        }
    }

    /**
     * Clean up resources.
     */
    public void destroy() {
        Logger.info(TAG, "destroy");
        // Connection steps still queued would otherwise run on the destroyed communicators.
        removeCallbacksAndMessages(null);
        if (connection != null) {
            // Only the reference is dropped; pendingConnection below is the object that gets
            // destroyed, and connection normally points to the same one.
            connection = null;
        }

        if (pendingConnection != null) {
            pendingConnection.destroy();
            pendingConnection = null;
        }

        if (fallbackConnection != null) {
            fallbackConnection.destroy();
            fallbackConnection = null;
        }

        if (deviceFinder != null) {
            deviceFinder.destroy();
        }
    }
}
