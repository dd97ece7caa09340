/*
 * Drives a Bluetooth headset over AT commands. Each ask or set method gets command bytes from a
 * DeviceCommunicationProcessor and sends them through the BTDeviceConnectionHandler. The handler's
 * callbacks feed replies and state changes back into the processor, which updates the shared
 * DeviceInfo and the listener. A counter of unanswered commands rises on each send and falls on
 * each received message; it throttles sending and delays destroy. The last address prefix and the
 * auto-reconnect flag are static, so every instance shares them, and the connect and disconnect
 * callbacks use them to reconnect.
 */
package com.a.equalizer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import com.jaldero.equalizer.connection.BTDeviceConnectionHandler;
import com.jaldero.equalizer.connection.BluetoothCommunicationState;
import com.quarinia.audio.exception.AudioException;
import com.quarinia.audio.util.Logger;

/**
 * Communicates with the Bluetooth device by sending AT commands and routing the replies to the processor.
 */
public class DeviceConnectionCommunicator implements DeviceCommunicator {

    private static final String TAG = "DeviceConnectionCommunicator";

    // save setting for later reconnect
    private static String btAddrPrefix = "";
    /**
     * Cleared by disconnect so the next link loss does not reconnect, set back to true after any
     * disconnect event, and set by forceConnect.
     */
    private static boolean autoConnect = true;

    /**
     * These callbacks use processor, whose initializer has run before the constructor body creates
     * the connection handler that can fire them.
     */
    private final CommunicationHandler communicationHandler = new CommunicationHandler(new CommunicationHandler.Callback() {
        @Override public void onDataReceived(String msg) {
            Logger.debug(TAG, "deviceCommunicationHandler - onDeviceRead " + msg);
            // received AT cmd, allow sending next command
            commandCounter--;
            // The counter drops once per received message, even when processInStream splits that
            // message into several OK responses.
            Logger.debug(TAG, "handleMessage, mCommandCntr=" + commandCounter + ", received AT cmd: <" + msg + ">");

            // process message
            processor.processInStream(msg);
        }

        @Override public void onStateChanged(BluetoothCommunicationState state) {
            Logger.debug(TAG, "deviceCommunicationHandler - onDeviceStateNotification: " + state);
            if (state.isConnected()) {
                Logger.debug(TAG, "deviceCommunicationHandler - onConnected");
                // A fresh connection starts with no pending commands, so counts left from an
                // earlier link no longer delay sending.
                commandCounter = 0;
            }
            // The processor records the state in deviceState and then tells the listener.
            processor.onDeviceStateMessage(state);
        }

        @Override public void onDeviceConnected(String address) {
            Logger.info(TAG, "onBluetoothConnectionAlteredEvent");
            // Reconnects only while auto-reconnect is on and a non-blank prefix has been stored by
            // connect or by the disconnect callback.
            if (autoConnect && btAddrPrefix != null && !btAddrPrefix.trim().isEmpty()) {
                Logger.info(TAG, "MESSAGE_ACL_CONNECTED: reconnect to the Bluetooth device (auto reconnect): " + btAddrPrefix);
                // A stored COMPATIBLE prefix is replaced by the address just connected, so later
                // reconnects target that device: COMPATIBLE plus address X leads to connect(X).
                if (address != null && btAddrPrefix.equals("COMPATIBLE")) {
                    btAddrPrefix = address;
                }
                connect(btAddrPrefix);
            }
        }

        @Override public void onDeviceDisconnected(String address) {
            Logger.info(TAG, "onBluetoothConnectionAlteredEvent - s_autoConnect: " + autoConnect);
            if (autoConnect && btAddrPrefix != null && !btAddrPrefix.trim().isEmpty()) {
                // After a link loss, any compatible device is sought instead of the previous
                // prefix.
                btAddrPrefix = "COMPATIBLE";
                Logger.info(TAG, "MESSAGE_ACL_DISCONNECTED: reconnect to a compatible Bluetooth device (auto reconnect)");
                connect(btAddrPrefix);
            }

            // (re-)enable autoConnect for first bluetooth connect
            autoConnect = true;
        }
    });

    /**
     * Number of commands sent that have not been answered yet.
     */
    private int commandCounter = 0;

    /**
     * The one DeviceInfo shared with the connection handler and the processor; disconnect resets
     * it.
     */
    private final DeviceInfo deviceState = new DeviceInfo();

    public DeviceConnectionCommunicator(Context context) {
        // deviceState is already set here, because field initializers run before the constructor
        // body.
        connectionManager = new BTDeviceConnectionHandler(context, deviceState, communicationHandler);
    }

    //--------------------------------------------------------------------------
    //      >>    The service API starts here      >>
    //--------------------------------------------------------------------------
    private BTDeviceConnectionHandler connectionManager;

    /**
     * Must stay declared after deviceState: initializers run in textual order, so an earlier
     * declaration would hand the processor null.
     */
    private DeviceCommunicationProcessor processor = new DeviceCommunicationProcessor(deviceState);

    @Override public void setListener(DeviceCommunicator.CommunicatorListener listener) {
        processor.setListener(listener);
    }

    @Override public void connect(String prefix) {
        // The prefix is stored even when no connection is requested, so forceConnect and the
        // reconnect callbacks can reuse it.
        btAddrPrefix = prefix;
        BluetoothDevice device = deviceState.getDevice();
        Logger.debug(TAG, "connectBTDevice with prefix: " + prefix + ", currently connected device: " + device);

        // && binds tighter than ||, so a connection is requested when no device is known, or when
        // a specific prefix does not match the current address. With a device at
        // 00:11:22:33:44:55, the prefixes 00:11 and COMPATIBLE request nothing, while AA requests
        // a connection.
        if (device == null || !prefix.equals("COMPATIBLE") && !device.getAddress().startsWith(prefix)) {
            connectionManager.requestConnection(prefix);
        }
    }

    @Override public void connectToCompatibleDevice() {
        connect("COMPATIBLE");
    }

    @Override public void disconnect() {
        Logger.debug(TAG, "disconnect - s_autoConnect: " + autoConnect);
        // Cleared before the request so the resulting disconnect callback does not reconnect; that
        // callback then turns it back on.
        autoConnect = false;

        Logger.debug(TAG, "disconnect()");
        deviceState.reset();
        connectionManager.requestDisconnect();
    }

    @Override public void cancelConnection() {
        connectionManager.pause();
    }

    @Override public void forceConnect(boolean notifyOnBluetoothConnectionAltered) {
        autoConnect = notifyOnBluetoothConnectionAltered;
        Logger.debug(TAG, "forceConnect - s_autoConnect: " + autoConnect);

        BluetoothDevice device = deviceState.getDevice();
        Logger.debug(TAG, "forceReconnect with prefix: " + btAddrPrefix + ", currently connected device: " + device);

        // Unlike connect, the stored prefix is requested even when a matching device is already
        // connected.
        if (btAddrPrefix != null) {
            connectionManager.requestConnection(btAddrPrefix);
        } else {
            Logger.error(TAG, "forceReconnect - s_btAddrPrefix is NULL. Will not connectBTDevice when prefix has not been supplied.");
        }
    }

    /**
     * Issues a command to be handled by the remote device, waiting briefly if other commands are
     * still pending.
     */
    void sendAtCommand(byte[] command) {
        Logger.debug(TAG, "sendATCommand: mCommandCntr=" + commandCounter);

        // The first send from 0 gives 1 and goes out at once. A second send before any reply gives
        // 2 and first waits 20 ms on the calling thread. An interrupted sleep is ignored.
        commandCounter++;
        if (commandCounter > 1) {
            // delay if more than one command is pending
            try {
                Thread.sleep(20);
            } catch (Exception ex) {
                // ignore
            }
        }
        connectionManager.sendData(command);
    }
    

    @Override public String getFirmware() {
        return deviceState.getFirmware();
    }

    @Override public String getDeviceName() {
        Logger.debug(TAG, "getDeviceName: " + deviceState.getDeviceName());
        return deviceState.getDeviceName();
    }

    @Override public DeviceInfo getDeviceState() {
        return deviceState;
    }

    @Override public String getVersion() {
        return deviceState.getVersion();
    }

    @Override public DeviceType getDeviceType() {
        // Null when no device is connected, because DeviceIdentifier returns null for a null
        // device.
        return DeviceIdentifier.getDeviceType(getConnectedDevice());
    }

    @Override public BluetoothDevice getConnectedDevice() {
        return deviceState.getDevice();
    }

    @Override public void destroy() {
        Logger.debug(TAG, "destroy()");
        // Nothing is torn down while the state reports no Bluetooth.
        if (!deviceState.getState().isNoBluetooth()) {

            // A single 50 ms wait, not a loop, so teardown goes ahead even if commands are still
            // unanswered.
            if (commandCounter != 0) {
                // need to wait for ongoing transfers to complete before closing socket
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            connectionManager.destroy();
            connectionManager = null;
        }
    }

    @Override public void applySettings(EqSettings settings) {
        // A copy is stored first because buildSettingsCommand encodes the stored settings.
        deviceState.setEqSettings(new EqSettings(settings));

        sendAtCommand(processor.buildSettingsCommand(settings));
    }

    public static int toSettingValue(float v) {
        return EqConverter.roundQ(v);
    }

    // Device Reading APIs

    @Override public void askDeviceState() {
        // Each ask method sends one read command; its reply comes back through onDataReceived, and
        // the processor reports it to the listener.
        sendAtCommand(processor.askDeviceState());
    }

    @Override public void askDeviceProfile() {
        sendAtCommand(processor.askDeviceProfile());
    }

    @Override public void askDeviceFirmware() {
        sendAtCommand(processor.askDeviceFirmware());
    }

    @Override public void askStaticDeviceName() {
        sendAtCommand(processor.askStaticDeviceName());
    }

    @Override
    public void askDeviceName() {
        sendAtCommand(processor.askDeviceName());
    }

    // Device Writing APIs

    @Override
    public boolean renameDevice(String deviceName) {
        try {
            // renameDeviceName throws AudioException before anything is sent when the name is
            // null, blank, over 20 UTF-8 bytes after trimming, or contains a newline, carriage
            // return, tab or comma; that case returns false.
            sendAtCommand(processor.renameDeviceName(deviceName));
            return true;
        } catch (AudioException ex) {
            return false;
        }
    }

    @Override public void askDeviceOptimized() {
        sendAtCommand(processor.askDeviceOptimized());
    }

    @Override public void setOptimized(boolean isOptimized) {
        // Sends one of two fixed payloads chosen by the flag. Nothing is recorded locally; the
        // result is seen only by reading it back with askDeviceOptimized.
        sendAtCommand(processor.buildOptimizeCommand(isOptimized));
    }
}
