/*
 * Turns incoming Android messages about Bluetooth connections into log lines and calls on a
 * Callback. handleMessage maps Message.what to a ConnectionEvent and switches on it. Only connect,
 * disconnect, headset-read and state-change events reach the callback; the others are only logged.
 * Each event expects its own payload type in msg.obj, msg.arg1 or the message's data bundle.
 */
package com.a.equalizer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.jaldero.equalizer.connection.BluetoothCommunicationState;
import com.quarinia.audio.util.Logger;

/**
 * The Communication Handler handles all messages that come in from connected devices.
 */
public class CommunicationHandler extends Handler {
    /**
     * The constructor stores this without a null check, and nothing here replaces it; an exception
     * from any forwarding call is caught and logged by handleMessage.
     */
    private final Callback callback;

    /**
     * Communication Handler constructor.
     * @param callback - the callback
     */
    public CommunicationHandler(Callback callback) {
        // The implicit no-argument Handler constructor binds this handler to the Looper of the
        // constructing thread, so messages are processed and callbacks run on that thread.
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // Message.what carries a ConnectionEvent code. Unknown codes give null and are only logged.
        ConnectionEvent msgType = ConnectionEvent.fromCode(msg.what);
        // Every branch runs inside this try, so a failed cast of msg.obj or an exception thrown by
        // the callback is logged rather than passed up to the Looper.
        try {
            if (msgType != null) {
                Logger.debug("DeviceCommunicationHandler", msgType.toString());
            } else {
                Logger.error("DeviceCommunicationHandler", "Handle Message - null message supplied");
                // An unknown code stops here, before the switch, so the callback is never called
                // for it.
                return;
            }
            switch (msgType) {
                case BLUETOOTH_HEADSET_PROFILE_CONNECTED:
                    Logger.debug("DeviceCommunicationHandler", "MESSAGE_BT_SERVICELISTENER");
                    break;
                case BLUETOOTH_DEVICE_CONNECTED:
                    Logger.info("DeviceCommunicationHandler", "MESSAGE_ACL_CONNECTED");
                    // msg.obj must be a String holding the address; any other type throws a
                    // ClassCastException, which the catch below logs.
                    callback.onDeviceConnected((String) msg.obj);
                    break;
                case BLUETOOTH_DEVICE_DISCONNECTED:
                    Logger.info("DeviceCommunicationHandler", "BLUETOOTH_DEVICE_DISCONNECTED");
                    callback.onDeviceDisconnected((String) msg.obj);
                    break;
                case BOND_STATE_CHANGED:
                    Logger.debug("DeviceCommunicationHandler", "MESSAGE_BOND_STATE_CHANGED");
                    break;
                case CONNECTION_FAILED:
                    Logger.info("DeviceCommunicationHandler", "Connection failed!");
                    break;
                case CONNECTION_LOST:
                    Logger.info("DeviceCommunicationHandler", "Connection lost!");
                    break;
                case HEADSET_READ:
                    // The buffer may be larger than the data read; msg.arg1 gives the count of
                    // valid bytes from offset 0, which are decoded with the platform default
                    // charset. For example, arg1 = 3 turns only the first three bytes into the
                    // string.
                    byte[] hedsetReadBuf = (byte[]) msg.obj;
                    String readMessage = new String(hedsetReadBuf, 0, msg.arg1);
                    callback.onDataReceived(readMessage);
                    break;
                case CONNECT_COMPLETE:
                    Logger.info("DeviceCommunicationHandler", "Found matched BT devices:");
                    break;
                case STATE_CHANGED:
                    BluetoothCommunicationState state = (BluetoothCommunicationState) msg.obj;
                    // The checks run in this order and the first true flag wins, so a state that
                    // reports both connected and scanning is logged only as connected.
                    if (state.isConnected()) {
                        Logger.debug("DeviceCommunicationHandler", "Handle Message - Connected");
                    } else if (state.isScanning()) {
                        Logger.debug("DeviceCommunicationHandler", "Handle Message - Connecting");
                    } else if (state.isDiscovering()) {
                        Logger.debug("DeviceCommunicationHandler", "Handle Message - Bluetooth discovering ...");
                    } else if (state.isWaiting()) {
                        // The phase only affects logging; START logs nothing, and any phase not
                        // listed is logged by name.
                        switch (state.getPhase()) {
                            case START:
                                break;
                            case NO_BLUETOOTH:
                                Logger.info("DeviceCommunicationHandler", "Handle Message - Bluetooth is not available on this device!");
                                break;
                            case IDLE:
                                Logger.debug("DeviceCommunicationHandler", "Handle Message - Bluetooth state is idle");
                                break;
                            case BLUETOOTH_DISABLED:
                                Logger.info("DeviceCommunicationHandler", "Handle Message - Bluetooth is disabled on this device!");
                                break;
                            default:
                                Logger.debug("DeviceCommunicationHandler", "Handle Message - " + state.getPhase());
                                break;
                        }
                    }
                    // The state is forwarded whichever branch logged it, including when none of
                    // the four flags is set.
                    callback.onStateChanged(state);
                    break;
                case BLUETOOTH_DISCOVERY_FINISHED:
                    Bundle data = msg.getData();
                    // Bundle.getString returns null when the key is missing; the value is only
                    // logged and is never forwarded.
                    String result = data.getString("rssi_result");
                    // The code and the label are joined with no separator; code 2 logs as
                    // "2[Discovered Devices]".
                    Logger.debug("DeviceCommunicationHandler", "handleMessage, msg=" + msg.what
                            + msgType + ", rssi=" + result);
                    break;
                // HEADSET_WRITE is the only event without a case of its own, so it ends here after
                // the debug line at the top.
                default:
                    break;
            }

        } catch (Exception e) {
            Logger.error("DeviceCommunicationHandler", "Handle Message failed. What: "
                    + msg.what + " -> " + msgType, e);
        }
    }

    /**
     * A callback interface to handle communication events.
     */
    interface Callback {
        /**
         * Notify the Handler that the Bluetooth State has Changed.
         * @param state - the new {@link BluetoothCommunicationState}
         */
        void onStateChanged(BluetoothCommunicationState state);

        /**
         * notify the Activity that data has arrived from a Bluetooth source.
         * @param data - the data
         */
        void onDataReceived(String data);

        /**
         * notify the activity that a device has connected.
         * @param address the address of the connected device
         */
        void onDeviceConnected(String address);

        /**
         * notify the activity that a device has disconnected.
         * @param address the address of the disconnect device
         */
        void onDeviceDisconnected(String address);
    }
}
