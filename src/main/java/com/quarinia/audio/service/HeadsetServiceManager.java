/*
 * Holds one bound HeadsetService for its owner and keeps the owner's EQ controller and connection
 * listeners attached to it across binding, pausing and destruction. initialize or start creates a
 * HeadsetServiceAccessor on the application context, optionally starts the service, and binds.
 * Work requested before the bind completes is kept in fields (the listener list, the controller, a
 * pending connect and its address) and applied in onServiceConnected. pause and
 * onServiceDisconnected only unregister, keeping the stored listeners and controller for resume or
 * the next connection, while destroy also clears them and unbinds. The started and stopOnFinish
 * flags, set by start or the two-argument initialize, decide whether the service is started before
 * binding and stopped on destroy.
 */
package com.quarinia.audio.service;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.a.equalizer.DeviceType;
import com.quarinia.audio.controller.presets.HeadsetEQListener;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages access to a {@link HeadsetService} instance.
 *
 */
public class HeadsetServiceManager {

    // ======================================================== CONSTANTS ==
    private static final String TAG = "HeadsetServiceManager";

    // ================================================ INNER CLASSES ==
    public interface ServiceListener {
        /**
         * Called from onServiceConnected after the service field, controller and connection
         * listeners are set up, so getService returns the bound instance here.
         */
        void onConnected();
        /**
         * Called before the service field is cleared, so getService still returns the old instance
         * during this call.
         */
        void onDisconnected();
    }

    // ================================================= STATIC - MEMORY ==
    private static boolean sInitialised;

    // ================================================= INSTANCE - MEMORY ==
    private HeadsetService headsetService;
    private HeadsetServiceAccessor accessor;
    private HeadsetEQListener controller;
    private String address;
    /**
     * A set, so adding the same listener twice has no effect, and notification order is
     * unspecified.
     */
    private Set<ServiceListener> listeners = new HashSet<>();
    /**
     * Listeners to register on the service whenever it is bound or resumed; kept as a list, so a
     * listener added twice is stored twice and passed to registerConnectionListener twice.
     */
    private List<HeadsetService.ConnectionListener> connectionListeners = new ArrayList<>();
    /**
     * When true, destroy with a finishing activity stops the communicator, disconnects and stops
     * the service.
     */
    private boolean stopOnFinish = false;
    /**
     * When true, initHeadsetService starts the service before binding.
     */
    private boolean started = false;
    /**
     * Set when a connect is requested before the service is bound; onServiceConnected consumes it
     * and uses address to choose connect or connectToCompatibleHeadset.
     */
    private boolean connectPending = false;

    public HeadsetService getService() {
        return headsetService;
    }

    /**
     * Java passes an empty array, not null, when no listeners are given, so start(context) alone
     * also clears the stored list; only an explicit null array keeps it.
     */
    public void start(Context context, HeadsetService.ConnectionListener... pListeners) {
        Logger.info(TAG, "start - connectionListeners: " + pListeners);

        started = true;
        stopOnFinish = false;
        // Unregisters the current listeners from any bound service before the list may be
        // replaced, so replaced listeners are not left registered.
        unregisterConnectionListeners(false);

        // If new listeners have been specified, they must replace the list
        if (pListeners != null) {
            connectionListeners.clear();
            connectionListeners.addAll(Arrays.asList(pListeners));
        }

        initialize(context);
    }

    /**
     * Keeps the current started and stopOnFinish values; on a fresh manager both are false, so
     * this only binds.
     */
    public void initialize(Context context) {
        initHeadsetService(context);
    }

    public void initialize(Context context, boolean isStartAndStopHeadsetServiceActivity) {
        Logger.info(TAG, "init - isStartAndStopHeadsetServiceActivity: " + isStartAndStopHeadsetServiceActivity);

        // true means the service is started before binding and stopped by destroy when the
        // activity finishes; false means bind only and never stop.
        started = isStartAndStopHeadsetServiceActivity;
        stopOnFinish = isStartAndStopHeadsetServiceActivity;
        initialize(context);
    }

    public boolean isConnecting() {
        boolean val = false;

        if (headsetService != null) {
            // Reports isConnecting(): true only while a headset connection is in progress, which is
            // how DeviceConnectionPresenter, its only caller, reads it.
            val = headsetService.isConnecting();
        }

        return val;
    }

    public void addListener(ServiceListener listener) {
        listeners.add(listener);
    }

    /**
     * isFinishing separates a real finish from other destroys; only a finishing activity can lead
     * destroy to stop the service.
     */
    public void onActivityDestroy(Activity activity) {
        Logger.info(TAG, TAG + " - onDestroy(" + activity.getClass().getSimpleName() + ")");
        boolean activityIsFinishing = activity.isFinishing();

        destroy(activityIsFinishing);
    }

    /**
     * Listeners and controller are detached while headsetService is still set, and only then is
     * the reference dropped. When the service never bound, listeners and controller are kept, but
     * the accessor is still unbound.
     */
    public void destroy(boolean activityIsFinishing) {
        if (headsetService != null) {
            Logger.info(TAG, TAG + " - onDestroy");

            unregisterConnectionListeners(true);
            detachController(true);

            if (stopOnFinish && activityIsFinishing) {
                headsetService.stopCommunicator();

                // Disconnect any headset connections
                Logger.info(TAG, TAG + " - onDestroy - disconnect any headset connections");
                headsetService.disconnect();

                // Destroy headsetService
                Logger.info(TAG, TAG + " - onDestroy - stopping HeadsetService as Activity is finishing: " + headsetService);

                // Records false for the controlling-headset-service preference before stopSelf
                // ends the service.
                SharedPreferenceAccessor.setControllingHeadsetService(headsetService.getApplicationContext(), false);
                headsetService.stopSelf();
            }

            // Cleared even when the service is left running, since the binding is released just
            // below.
            headsetService = null;
        }

        if (accessor != null) {
            accessor.unbindService();
            accessor = null;
        }
    }

    public void resume() {
        registerConnectionListeners();
        attachController();
    }

    /**
     * Unlike destroy, keeps the listener list and controller so resume can register them again.
     */
    public void pause() {
        unregisterConnectionListeners(false);
        detachController(false);
    }

    /**
     * A null controller is ignored; otherwise the old one is unregistered first, so this manager
     * never has two controllers registered at once.
     */
    public void setController(HeadsetEQListener pController) {
        if (pController != null) {
            detachController(false);
            this.controller = pController;
            attachController();
        }
    }

    /**
     * Does nothing until both service and controller exist; whichever arrives last (setController,
     * resume or onServiceConnected) performs the attach.
     */
    private void attachController() {
        if (headsetService != null && controller != null) {
            controller.setHeadsetService(headsetService);
            headsetService.registerEQListener(controller);
        }
    }

    /**
     * isWhenDestroy drops the controller reference so a later resume or reconnection cannot
     * reattach it.
     */
    private void detachController(boolean isWhenDestroy) {
        if ((headsetService != null && controller != null)) {
            controller.setHeadsetService(null);
            headsetService.unregisterEQListener(controller);
        }

        if (isWhenDestroy) {
            controller = null;
        }
    }

    /**
     * The listener is always stored, so if the service is not bound yet it is registered in
     * onServiceConnected.
     */
    public void addConnectionListener(HeadsetService.ConnectionListener listener) {
        connectionListeners.add(listener);

        if (headsetService != null) {
            Logger.debug(TAG, "registerConnectionListener - " + listener);
            headsetService.registerConnectionListener(listener);
        }
    }

    /**
     * List.remove drops only the first stored copy of a listener that was added more than once.
     */
    public void removeConnectionListener(HeadsetService.ConnectionListener mConnectionListener) {
        if (headsetService != null) {
            Logger.debug(TAG, "unregisterConnectionListener - " + mConnectionListener);
            headsetService.unregisterConnectionListener(mConnectionListener);
        }

        connectionListeners.remove(mConnectionListener);
    }

    private void registerConnectionListeners() {
        if (headsetService != null) {
            for (HeadsetService.ConnectionListener mConnectionListener : connectionListeners) {
                Logger.debug(TAG, "registerConnectionListeners - " + mConnectionListener);
                headsetService.registerConnectionListener(mConnectionListener);
            }
        }
    }

    private void unregisterConnectionListeners(boolean destroy) {
        if (headsetService != null) {
            for (HeadsetService.ConnectionListener mConnectionListener : connectionListeners) {
                Logger.debug(TAG, "unregisterConnectionListeners - " + mConnectionListener);
                headsetService.unregisterConnectionListener(mConnectionListener);
            }
        }

        if (destroy) {
            Logger.info(TAG, "unregisterConnectionListeners - DESTROY");
            connectionListeners.clear();
        }
    }

    /**
     * No-op before initialize or after destroy, when there is no accessor.
     */
    public void bindHeadsetService() {
        if (accessor != null) {
            accessor.bindService();
        }
    }

    /**
     * Example: connectHeadset(addr) before binding stores addr and sets connectPending;
     * onServiceConnected then calls connect(addr). A null address left pending is treated as a
     * compatible-headset request.
     */
    public void connectHeadset(String address) {
        this.address = address;

        if (headsetService != null) {
            headsetService.connect(this.address);
        } else {
            // Connect once the service is bound
            Logger.info(TAG, "connectHeadset to " + address + ", but headserService is NULL. Mark as pending..");
            connectPending = true;
        }
    }

    /**
     * Clearing address is what makes a pending request resolve to connectToCompatibleHeadset in
     * onServiceConnected.
     */
    public void connectCompatible() {
        address = null;

        if (headsetService != null) {
            headsetService.connectToCompatibleHeadset();
        } else {
            Logger.info(TAG, "connectHeadset to compatible address, but headserService is NULL. Mark as pending..");
            connectPending = true;
        }
    }

    /**
     * Acts only when bound and no device is connected; otherwise it just logs, and a request made
     * before binding is not queued.
     */
    public void reconnect() {
        if (headsetService != null && headsetService.getConnectedDevice() == null) {
            Logger.info(TAG, "Reconnecting to headset");
            headsetService.reconnect();
        } else {
            if (headsetService != null) {
                Logger.debug(TAG, "--> headsetService.getConnectedDevice(): " + headsetService.getConnectedDevice());
            } else {
                Logger.debug(TAG, "---> HeadsetService is null");
            }
        }
    }

    public BluetoothDevice getConnectedDevice() {
        return headsetService != null ? headsetService.getConnectedDevice() : null;
    }

    public void disconnect() {
        if (headsetService != null) {
            Logger.info(TAG, "disconnect");
            headsetService.disconnect();
        } else {
            Logger.warn(TAG, "disconnect - can not disconnect as headsetService is null.");
        }
    }

    // ================================================ ACCESS - HEADSET SERVICE ==
    /**
     * connect and register the service.
     */
    private void initHeadsetService(Context mContext) {
        Logger.debug(TAG, "initHeadsetService");

        // The accessor is built on the application context rather than the caller's context, and a
        // new one is created on every call.
        accessor = new HeadsetServiceAccessor(mContext.getApplicationContext(), serviceConnection);

        if (started) {
            Logger.info(TAG, "initHeadsetService - start Headset Service");
            // Starting before binding lets the service keep running after this manager unbinds,
            // until stopSelf.
            accessor.startService();
        }

        accessor.bindService();
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.info(TAG, TAG + " - HeadsetService connected " + this);

            if (headsetService != null) {
                Logger.warn(TAG, "onServiceConnected - HeadsetService is already assigned. Why is this connected again?");
            }

            // The cast requires the binder to be a HeadsetService.HeadsetBinder.
            headsetService = ((HeadsetService.HeadsetBinder) service).getService();
            // Applies the controller and listeners that were set while the service was unbound.
            attachController();
            registerConnectionListeners();

            if (connectPending) {
                // Cleared before connecting so a later rebind does not repeat the request.
                connectPending = false;
                if (address != null) {
                    Logger.info(TAG, "HeadsetService onServiceConnected - connect pending request for " + address);
                    headsetService.connect(address);
                } else {
                    Logger.info(TAG, "HeadsetService onServiceConnected - connect pending request for COMPATIBLE headset");
                    headsetService.connectToCompatibleHeadset();
                }
            }

            // Saves the connected device's type through SharedPreferenceAccessor; a null type is
            // skipped.
            if (getConnectedDevice() != null) {
                DeviceType dt = headsetService.getConnectedDeviceType();
                if (dt != null) {
                    Logger.info(TAG, "HeadsetService deviceType: " + dt);
                    SharedPreferenceAccessor.setLastConnectedHeadsetType(headsetService.getApplicationContext(), dt);
                }
            }

            // Notified last, so listeners see a fully prepared service;
            // HeadsetServiceShortTermAccessor reads getService in this callback.
            for (ServiceListener listener : listeners) {
                listener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info(TAG, TAG + " - HeadsetService disconnected " + this);
            // Detaches without clearing, so the stored controller and listeners are applied again
            // if the service binds again.
            detachController(false);
            unregisterConnectionListeners(false);

            for (ServiceListener listener : listeners) {
                listener.onDisconnected();
            }

            headsetService = null;
        }
    };
}
