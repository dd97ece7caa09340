/*
 * Relays connection-state and connected-device events between the EventBus and listeners
 * registered per caller. The static broadcast methods post sticky ConnectionEvent or ProxyHolder
 * events. Once registerEventBus has run, the subscriber methods pass each event to every
 * registered listener and then clear the sticky copy. While no listener is registered the sticky
 * event is kept, so a connection listener that registers later receives it at once. Handlers use
 * POSTING mode, so listeners run on the thread that posted.
 */
package com.quarinia.audio.controller.event;

import android.bluetooth.BluetoothDevice;

import com.a.equalizer.DeviceInfo;
import com.quarinia.audio.controller.DeviceConnectionState;
import com.quarinia.audio.event.ConnectionEvent;
import com.quarinia.audio.event.ProxyHolder;
import com.quarinia.audio.util.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceConnectionBroadcastHandler {
    private static final String TAG = "DeviceConnectionBroadcastHandler";
    /**
     * Keyed by the registering object, so one caller has at most one listener. ConcurrentHashMap
     * rejects null keys and values, so both caller and listener must be non-null.
     */
    private final Map<Object, ConnectionStateListener> connectionListeners = new ConcurrentHashMap<>();
    private final Map<Object, ConnectedDeviceStateListener> connectedDeviceListeners = new ConcurrentHashMap<>();

    /**
     * Must run before events can be delivered. Because the subscriber methods are sticky,
     * registering also delivers the latest sticky events straight away.
     */
    void registerEventBus() {
        EventCoordinator.registerSubscriber(this);
    }

    public void destroy() {
        Logger.debug(TAG, "destroy DeviceConnectionMediator");
        EventCoordinator.unregisterSubscriber(this);
    }

    public void registerConnectionListener(Object caller, ConnectionStateListener listener) {
        Logger.debug(TAG, "registerToListenToEvents - view: " + listener);
        // Putting again with the same caller replaces that caller's earlier listener.
        connectionListeners.put(caller, listener);
        // A state posted while no listener was registered is still sticky; the new listener gets it.
        ConnectionEvent pending = EventBus.getDefault().getStickyEvent(ConnectionEvent.class);
        if (pending != null) {
            listener.onConnectionStateChanged(pending.state, pending.device);
        }
    }

    public void unregisterConnectionListener(Object caller) {
        Logger.debug(TAG, "unregisterFromListeningToEvents");
        connectionListeners.remove(caller);
    }

    @Subscribe(threadMode = ThreadMode.POSTING, sticky = true)
    public void onConnectionEvent(ConnectionEvent event) {
        // The sticky event is cleared only when at least one listener received it; with no
        // listeners it stays, and registerConnectionListener replays it.
        if (!connectionListeners.isEmpty()) {
            Logger.debug(TAG, "onConnectionEvent for " + event.state);
            for(ConnectionStateListener listener: connectionListeners.values()) {
                listener.onConnectionStateChanged(event.state, event.device);
            }

            EventCoordinator.removeStickyEvent(ConnectionEvent.class);
        } else {
            Logger.debug(TAG, "onConnectionEvent - There are no connectionStateChangeListeners - " + event.state);
        }
    }

    /**
     * Unlike registerConnectionListener, this does not replay a pending sticky ProxyHolder, so the
     * listener hears only later events.
     */
    public void registerConnectedDeviceListener(Object caller, ConnectedDeviceStateListener listener) {
        Logger.debug(TAG, "registerToListenToEvents - view: " + listener);
        connectedDeviceListeners.put(caller, listener);
    }

    public void unregisterConnectedDeviceListener(Object caller) {
        Logger.debug(TAG, "unregisterFromListeningToEvents");
        connectedDeviceListeners.remove(caller);
    }

    @Subscribe(threadMode = ThreadMode.POSTING, sticky = true)
    public void onConnectedDeviceStateEvent(ProxyHolder event) {
        if (!connectedDeviceListeners.isEmpty()) {
            Logger.debug(TAG, "onConnectedDeviceStateEvent for " + event.getProxy());
            // The listeners are copied first, so any added or removed during the callbacks do not
            // change this pass.
            final ArrayList<ConnectedDeviceStateListener> connectedDeviceStateListeners = new ArrayList<>(connectedDeviceListeners.values());
            for(ConnectedDeviceStateListener listener: connectedDeviceStateListeners) {
                listener.onConnectedDeviceStateChanged(event.getProxy());
            }

            EventCoordinator.removeStickyEvent(ProxyHolder.class);
        } else {
            Logger.debug(TAG, "onConnectedDeviceStateEvent - There are no connectedDeviceStateListeners - " + event.getProxy());
        }
    }

    public static void broadcastConnectedDeviceState(DeviceInfo deviceInfo) {
        Logger.debug(TAG, "broadcastConnectedDeviceStateAvailable");
        EventCoordinator.postStickyEvent(new ProxyHolder(deviceInfo));
    }

    public static void broadcastConnected(BluetoothDevice connectedDevice) {
        postConnectionEvent(DeviceConnectionState.CONNECTED, connectedDevice);
    }

    /**
     * CONNECTING and DISCONNECTED are posted with a null device.
     */
    public static void broadcastConnecting() {
        postConnectionState(DeviceConnectionState.CONNECTING);
    }

    public static void broadcastDisconnected() {
        postConnectionState(DeviceConnectionState.DISCONNECTED);
    }

    // region // Internal methods //
    private static void postConnectionState(DeviceConnectionState state) {
        postConnectionEvent(state, null);
    }

    private static void postConnectionEvent(DeviceConnectionState state, BluetoothDevice connectedDevice) {
        Logger.debug(TAG, "postConnectionEvent - " + state);
        // postSticky replaces any earlier sticky ConnectionEvent, so only the latest state is kept
        // for late listeners.
        EventCoordinator.postStickyEvent(new ConnectionEvent(state, connectedDevice));
    }
    // endregion
}
