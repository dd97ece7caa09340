/*
 * Ties the headset's Bluetooth connection events to the UI and to analytics. registerWithCallback
 * keeps a weak Activity reference, gives that activity to the disconnected-dialog helper and
 * subscribes a wrapping listener to connection state events. Each state event first updates this
 * handler and only then reaches the caller's optional listener. On connect the dialog is
 * dismissed; on disconnect analytics are recorded and either the dialog is shown or Bluetooth is
 * requested and a reconnect follows. A one-shot device-state listener reports the connected
 * headset to analytics and then unregisters itself; connecting, disconnection and a registration
 * with no device connected arm it again.
 */
package com.quarinia.audio.connection;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.quarinia.audio.bluetooth.BluetoothManager;
import com.quarinia.audio.controller.DeviceConnectionState;
import com.quarinia.audio.controller.event.ConnectedDeviceStateListener;
import com.quarinia.audio.controller.event.ConnectionStateListener;
import com.quarinia.audio.controller.event.DeviceConnectionBroadcastHandler;
import com.quarinia.audio.controller.event.DeviceConnectionMediator;
import com.quarinia.audio.controller.event.DisconnectedDialogDisplayFacilitator;
import com.quarinia.audio.controller.event.DisconnectedDialogDisplayMediator;
import com.quarinia.audio.service.HeadsetServiceManager;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;
import com.quarinia.audio.analytics.AnalyticsTracker;
import com.quarinia.audio.analytics.HeadphonesAnalytics;

import java.lang.ref.WeakReference;

public class ConnectionHandler {

    /**
     * Static, so one flag is shared by every handler; it starts true and is cleared when a
     * connection attempt begins and on each disconnection.
     */
    private static boolean autoConnect = true;
    /**
     * Starts as an empty reference so get() returns null before the first registration, instead of
     * the field itself being null.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private BluetoothManager bluetoothHelper;
    private final Context appContext;
    private ConnectedDeviceStateListener deviceStateListener;
    private final DeviceConnectionBroadcastHandler eventRegistry;
    private final DisconnectedDialogDisplayFacilitator dialogHelper;
    private HeadsetServiceManager headsetService;

    /**
     * Only the application context is kept from this activity; an activity passed to a register
     * method is held weakly, so the handler does not keep it alive.
     */
    public ConnectionHandler(final Activity activity, final HeadsetServiceManager serviceManager) {
        this.appContext = activity.getApplicationContext();
        this.eventRegistry = DeviceConnectionMediator.getInstance(this.appContext);
        this.dialogHelper = DisconnectedDialogDisplayMediator.getInstance(appContext);
        this.bluetoothHelper = new BluetoothManager(this.appContext);

        this.headsetService = serviceManager;
        this.deviceStateListener = createDeviceStateListener();
    }

    /**
     * The listener acts only when the headset service exists and reports a connection: it records
     * the device type and connection details, then unregisters itself, so analytics fire once per
     * connection until CONNECTING, DISCONNECTED or a new registration arms it again. Otherwise it
     * only logs a warning and stays registered for the next event.
     */
    private ConnectedDeviceStateListener createDeviceStateListener() {
        return new ConnectedDeviceStateListener() {
            @Override
            public void onConnectedDeviceStateChanged(com.a.equalizer.DeviceInfo deviceInfo) {
                Logger.info(ConnectionHandler.class.getSimpleName(), "onDeviceStateAvailable - " + deviceInfo);

                if (headsetService.getService() != null && headsetService.getService().isConnected()) {
                    Logger.info(ConnectionHandler.class.getSimpleName(), "onDeviceStateAvailable - notify GA - connectedDeviceType: " + headsetService.getService().getConnectedDeviceType());
                    AnalyticsTracker.setConnectedHeadset(headsetService.getService().getConnectedDeviceType());
                    HeadphonesAnalytics.trackConnection(true, headsetService.getService().getDeviceDetails(), AnalyticsTracker.getPairedHeadsetCount());

                    // no need anymore for the deviceStateListener, until next time, so unregister it
                    eventRegistry.unregisterConnectedDeviceListener(ConnectionHandler.this);
                } else {
                    Logger.warn(ConnectionHandler.class.getSimpleName(), "onDeviceStateAvailable - headset service is not connected to device - headsetService: " + headsetService.getService());
                }
            }
        };
    }

    /**
     * Same as registerWithCallback with no caller listener; connection events still drive the
     * dialog and analytics.
     */
    public void register(Activity activity) {
        registerWithCallback(activity, null);
    }

    /**
     * A null activity is allowed: the weak reference then yields null and no activity is given to
     * the dialog helper. Registrations are keyed by this handler, which is what unregister later
     * passes to remove them.
     */
    public void registerWithCallback(Activity activity, ConnectionStateListener connectionStateListener) {
        activityRef = new WeakReference<>(activity);

        // store the activity reference in order to show the disconnected dialog if needed
        if(activity != null) {
            dialogHelper.registerActivity(activity);
        }
        // register to listen to connection state events, in order to show the disconnected dialog if needed;
        // after the activity is stored, since a pending state is delivered at once
        eventRegistry.registerConnectionListener(this, wrapCallback(connectionStateListener));

        // if no device is connected yet, listen to the very first device state event, and then unregister for it
        if (headsetService.getService() != null && headsetService.getConnectedDevice() == null) {
            Logger.debug(ConnectionHandler.class.getSimpleName(), "registerToListenToEvents - registerToListenToDeviceStateEvents as no device yet connected");
            // When the service itself is null nothing is armed here; the listener is then armed
            // only by a later CONNECTING or DISCONNECTED event.
            eventRegistry.registerConnectedDeviceListener(this, deviceStateListener);
        }
    }

    public void unregister() {
        Logger.debug(ConnectionHandler.class.getSimpleName(), "unregisterFromListeningToEvents - unregisterFromListeningToDeviceStateEvents");
        eventRegistry.unregisterConnectedDeviceListener(this);

        // unregister from connection state events
        eventRegistry.unregisterConnectionListener(this);

        // remove existing activity reference
        Activity activity = activityRef.get();
        // The activity is read before the reference is cleared, because the dialog helper is given
        // the same instance that was registered.
        if(activity != null) {
            dialogHelper.unregisterActivity(activity);
        }
        activityRef.clear();
    }

    /**
     * Handler state is applied before the caller's listener runs, so when the caller sees
     * CONNECTED the dialog is already dismissed; a null callback is allowed and skipped.
     */
    private ConnectionStateListener wrapCallback(final ConnectionStateListener callback) {
        return new ConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(DeviceConnectionState state, BluetoothDevice bluetoothDevice) {
                applyConnectionState(state);

                if (callback != null) {
                    callback.onConnectionStateChanged(state, bluetoothDevice);
                }
            }
        };
    }

    private void applyConnectionState(DeviceConnectionState state) {
        Logger.debug(ConnectionHandler.class.getSimpleName(), "applyConnectionState - state: " + state);

        // Only these three states change anything here; any other state still passes through to
        // the caller's listener.
        switch (state) {
            case CONNECTING:
                // Arms the one-shot listener so the device now connecting is reported to analytics
                // once its state arrives.
                autoConnect = false;
                Logger.debug(ConnectionHandler.class.getSimpleName(), "onConnecting - registerToListenToDeviceStateEvents");
                eventRegistry.registerConnectedDeviceListener(this, deviceStateListener);
                break;
            case CONNECTED:
                onConnected();
                break;
            case DISCONNECTED:
                onDisconnected();
                break;
        }
    }

    /**
     * Lets callers report a connection found outside the connection events; it has the same effect
     * as a CONNECTED event, but no caller listener is told.
     */
    public void markConnectionIdentified() {
        Logger.debug(ConnectionHandler.class.getSimpleName(), "markConnectionIdentified");

        onConnected();
    }

    private void onConnected() {
        Logger.debug(ConnectionHandler.class.getSimpleName(), "onConnected");

        // Clears the first-connection-pending preference, so that flag is false after any
        // connection.
        SharedPreferenceAccessor.setFirstConnectionPending(appContext, false);

        // if the connection error dialog was shown, then dismiss it now
        dialogHelper.dismissDialog();
    }

    /**
     * Steps run in order: flag, arm the listener, analytics (skipped once the service is gone),
     * then UI. With Bluetooth on, the dialog is shown for the weakly held activity; with it off,
     * enabling Bluetooth is requested first.
     */
    private void onDisconnected() {
        Logger.debug(ConnectionHandler.class.getSimpleName(), "onDisconnected");
        autoConnect = false;

        // register to listen for the next connected device state
        Logger.debug(ConnectionHandler.class.getSimpleName(), "onDisconnected - registerToListenToDeviceStateEvents");
        eventRegistry.registerConnectedDeviceListener(this, deviceStateListener);

        // notify GA that the headset got disconnected
        if (headsetService.getService() != null) {
            HeadphonesAnalytics.trackConnection(false, headsetService.getService().getDeviceDetails(), AnalyticsTracker.getPairedHeadsetCount());
        }

        if(bluetoothHelper.isBluetoothEnabled()) {
            dialogHelper.showDisconnectedDialog(activityRef);
        } else {
            requestBluetoothAndReconnect();
        }
    }

    public void dismissDisconnectedDialog() {
        dialogHelper.dismissDialog();
    }

    /**
     * Enabling Bluetooth triggers a reconnect through the service manager; a refusal falls back to
     * the same disconnected dialog shown when Bluetooth was already on.
     */
    private void requestBluetoothAndReconnect() {
        bluetoothHelper.turnOnBluetooth(activityRef, new BluetoothManager.BluetoothEnableListener() {

            @Override
            public void onBluetoothEnabled() {
                Logger.debug(ConnectionHandler.class.getSimpleName(), "onBluetoothEnabled - reconnect!");

                // headsetService is null after destroy, and this callback can arrive after that,
                // so the reconnect is then skipped and only logged.
                if(headsetService != null) {
                    headsetService.reconnect();
                } else {
                    Logger.error(ConnectionHandler.class.getSimpleName(), "Bluetooth is now on, however cannot connect as HeadetServiceManager is NULL!!");
                }
            }

            @Override
            public void onBluetoothDisabled() {
                Logger.error(ConnectionHandler.class.getSimpleName(), "onBluetoothNotEnabled - calling showDisconnectedDialog");
                dialogHelper.showDisconnectedDialog(activityRef);
            }
        });
    }

    /**
     * Unregisters first, while the service reference is still set, then drops the service manager;
     * the handler cannot be registered again afterwards, since registerWithCallback reads
     * headsetService.
     */
    public void destroy() {
        unregister();

        this.headsetService = null;
    }
}
