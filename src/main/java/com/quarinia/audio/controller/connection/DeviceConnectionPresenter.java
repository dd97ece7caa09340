/*
 * Drives a DeviceConnectionContract.View from three sources: the headset service manager,
 * broadcast connection events from DeviceConnectionBroadcastHandler, and playback start and stop
 * callbacks from MusicServiceManager. start adds a service listener once and computes the initial
 * state, while subscribe and unsubscribe attach and detach the per-screen listeners and are meant
 * to be called in pairs. Connection updates end in applyConnectionState, which maps CONNECTING,
 * CONNECTED or DISCONNECTED onto view calls and refreshes the playing flag. The service and audio
 * listeners are created lazily and reused, so unsubscribe removes the same objects that subscribe
 * added.
 */
package com.quarinia.audio.controller.connection;

import android.bluetooth.BluetoothDevice;
import android.media.AudioManager;

import com.google.common.base.Preconditions;
import com.quarinia.audio.controller.DeviceConnectionState;
import com.quarinia.audio.controller.HeadsetEQMode;
import com.quarinia.audio.controller.event.ConnectionStateListener;
import com.quarinia.audio.controller.event.DeviceConnectionBroadcastHandler;
import com.quarinia.audio.connection.ServiceLifecycle;
import com.quarinia.audio.service.HeadsetService;
import com.quarinia.audio.service.HeadsetServiceManager;
import com.quarinia.audio.service.MusicServiceManager;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

/**
 * The DeviceConnectionPresenter implementation handles connection state of the device.
 */
public class DeviceConnectionPresenter implements DeviceConnectionContract.Presenter {
    private static final String TAG = "DeviceConnectionPresenter";

    /**
     * Guards start so the service listener is added and the first refresh runs only once.
     */
    private boolean startPending = true;
    /**
     * Replaceable through attachView. Every listener reads this field when it fires, so callbacks
     * reach whichever view was attached last.
     */
    DeviceConnectionContract.View view;
    private AudioManager audioManager;
    private HeadsetServiceManager serviceManager;
    DeviceConnectionBroadcastHandler broadcastHandler;
    private MusicServiceManager stateMonitor;
    private ServiceLifecycle audioStateListener;
    private HeadsetService.BatteryLevelListener batteryListener;
    private HeadsetService.DeviceNameListener deviceNameListener;
    /**
     * Last known name of the connected headset. It is overwritten only when a device is present,
     * so a disconnect keeps the old value.
     */
    private String connectedDeviceName;

    public DeviceConnectionPresenter(DeviceConnectionContract.View view,
                                     HeadsetServiceManager serviceManager,
                                     MusicServiceManager stateMonitor,
                                     DeviceConnectionBroadcastHandler broadcastHandler,
                                     AudioManager audioManager) {
        // checkNotNull throws NullPointerException with this message for a null view, before the
        // presenter hands itself to the view.
        this.view = Preconditions.checkNotNull(view, "view cannot be null!");
        this.view.setPresenter(this);

        // These dependencies are stored without null checks; every one except audioManager is
        // later dereferenced without a guard.
        this.serviceManager = serviceManager;
        this.stateMonitor = stateMonitor;
        this.broadcastHandler = broadcastHandler;
        this.audioManager = audioManager;
    }

    /**
     * Rebinds the presenter to another view and gives that view this presenter.
     */
    public void attachView(DeviceConnectionContract.View view) {
        this.view = Preconditions.checkNotNull(view, "view cannot be null!");
        this.view.setPresenter(this);
    }

    @Override
    public void start() {
        Logger.debug(TAG, "start");

        if (startPending) {
            /**
             * create UI in scanning state
             **/

            if (serviceManager.isConnecting()) {
                // Shows the connecting state early; the refreshConnectionState call below may
                // replace it.
                Logger.debug(TAG, "start - Connecting.... show as scanning");
                view.showConnecting();
            }

            serviceManager.addListener(new HeadsetServiceManager.ServiceListener() {
                @Override
                public void onConnected() {
                    Logger.debug(TAG, "HeadsetService connected");
                    // Service listeners are attached first, so they are in place before the
                    // refresh requests state and battery.
                    registerServiceListeners();
                    refreshConnectionState();
                }

                @Override
                public void onDisconnected() {
                    Logger.debug(TAG, "HeadsetService disconnected");
                    // Only the service listeners are dropped; the view keeps whatever state it
                    // last showed.
                    unregisterServiceListeners();
                }
            });

            refreshConnectionState();

            startPending = false;
        }
    }

    /**
     * Checks the cases in this order: a connected device means CONNECTED; otherwise an unbound
     * service or an in-progress connection means CONNECTING; otherwise DISCONNECTED. For example,
     * no device, a bound service and isConnecting false give DISCONNECTED.
     */
    @Override
    public void refreshConnectionState() {
        // PlayState
        updatePlayingState();

        BluetoothDevice connectedDevice = serviceManager.getConnectedDevice();

        if (connectedDevice != null ) {
            Logger.debug(TAG, "checkConnectionState - Headset is connected");
            updateConnectionState(DeviceConnectionState.CONNECTED, connectedDevice);
        } else if (serviceManager.getService() == null || serviceManager.isConnecting()) {
            Logger.debug(TAG, "checkConnectionState - Headset is (possibly) connecting");
            updateConnectionState(DeviceConnectionState.CONNECTING, connectedDevice);
        } else {
            Logger.debug(TAG, "checkConnectionState - No Headset is connected");
            updateConnectionState(DeviceConnectionState.DISCONNECTED, connectedDevice);
        }
    }

    /**
     * With a device and a bound service, the name is read from the service. With a device but no
     * service, the name becomes null. With no device, the previous name is kept.
     */
    private void updateConnectionState(DeviceConnectionState connectionState, BluetoothDevice connectedDevice) {
        if (connectedDevice != null) {
            connectedDeviceName = serviceManager.getService() != null ? serviceManager.getService().getDeviceName() : null;

        }
        applyConnectionState(connectionState);
    }

    private void applyConnectionState(DeviceConnectionState connectionState) {
        Logger.debug(TAG, "applyConnectionUI - state: " + connectionState);

        switch (connectionState) {
            case CONNECTING:
                view.showConnecting();
                break;
            case CONNECTED:
                showConnectedUi();

                break;
            case DISCONNECTED:
                showDisconnectedUi();

                break;
        }
    }

    /**
     * Runs for every CONNECTED update, so each connect event asks a bound service for state and
     * battery again.
     */
    private void showConnectedUi() {
        Logger.debug(TAG, "updateUIForConnectedState");

        view.showConnected();

        if (serviceManager.getService() != null) {
            serviceManager.getService().requestStateAndBattery();
        }

        updatePlayingState();

        // The icon is always the same drawable. The name may be null until the device-name
        // listener supplies one.
        view.setDeviceIcon(R.drawable.ic_custom_large);
        view.setDeviceName(connectedDeviceName);

    }

    private void showDisconnectedUi() {
        view.showDisconnected();

        updatePlayingState();
    }

    private void updatePlayingState() {
        // Having no AudioManager counts as not playing.
        final boolean isPlaying = audioManager != null && audioManager.isMusicActive();
        view.setPlayingState(isPlaying);
    }

    /**
     * The lazy getters return the same listener objects every time, so a later unsubscribe removes
     * exactly what this added.
     */
    @Override
    public void subscribe() {
        // Service listeners are added only if the service is already bound; otherwise start's
        // onConnected callback adds them later. Registering the connection listener can deliver a
        // pending sticky state straight away, so the view may change during this call.
        stateMonitor.addListener(getAudioStateListener());

        // Attempt to register for battery-related details.
        registerServiceListeners();

        // Listen for headset connection state changes
        broadcastHandler.registerConnectionListener(this, createConnectionListener());
    }

    /**
     * Adds the battery and device-name listeners, asks for the EQ only when the mode is INSTALLED,
     * then requests state and battery. With no bound service it does nothing.
     */
    private void registerServiceListeners() {
        final HeadsetService service = serviceManager.getService();
        if (service != null) {
            service.registerBatteryLevelListener(getBatteryListener());
            service.registerDeviceNameListener(getDeviceNameListener());

            if (service.getEqMode() == HeadsetEQMode.INSTALLED) {
                service.requestEq();
            }
            service.requestStateAndBattery();
        }
    }

    /**
     * Tears down everything attached in subscribe.
     */
    @Override
    public void unsubscribe() {
        // Teardown audio state listeners.
        stateMonitor.removeListener(getAudioStateListener());

        unregisterServiceListeners();

        // Removal is keyed by this presenter, the same key subscribe registered with.
        broadcastHandler.unregisterConnectionListener(this);
    }

    /**
     * Uses the same listener instances as registerServiceListeners. The getters create them if
     * they are still null, so calling this first is harmless.
     */
    private void unregisterServiceListeners() {
        final HeadsetService service = serviceManager.getService();
        if (service != null) {
            service.unregisterBatteryLevelListener(getBatteryListener());
            service.unregisterDeviceNameListener(getDeviceNameListener());
        }
    }

    /**
     * Created once and reused, so stateMonitor receives the same object on add and on remove.
     */
    private ServiceLifecycle getAudioStateListener() {
        if (audioStateListener == null) {
            audioStateListener = new ServiceLifecycle() {
                @Override
                public void onPlaybackStopped() {
                    view.setPlayingState(false);
                }

                @Override
                public void onPlaybackStarted() {
                    view.setPlayingState(true);
                }
            };
        }
        return audioStateListener;
    }

    /**
     * Battery levels from the service are passed to the view unchanged.
     */
    private HeadsetService.BatteryLevelListener getBatteryListener() {
        if (batteryListener == null) {
            batteryListener = new HeadsetService.BatteryLevelListener() {
                @Override
                public void onBatteryLevelSupplied(int level) {
                    view.setBatteryLevel(level);
                }
            };
        }
        return batteryListener;
    }

    private HeadsetService.DeviceNameListener getDeviceNameListener() {
        if (deviceNameListener == null) {
            deviceNameListener = new HeadsetService.DeviceNameListener() {
                @Override
                public void onDeviceNameSupplied(String deviceName) {
                    view.setDeviceName(deviceName);
                }
            };
        }
        return deviceNameListener;
    }

    /**
     * Unlike the other listeners, this one is new on each call. That is enough because the handler
     * removes it by caller key, not by identity.
     */
    private ConnectionStateListener createConnectionListener() {
        return new ConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(DeviceConnectionState deviceConnectionState, BluetoothDevice connectedDevice) {
                Logger.debug(TAG, "updateDeviceConnectionUI");
                Logger.debug(TAG, "updateDeviceConnectionUI - state: " + deviceConnectionState);
                // Broadcast states take the same path as refreshConnectionState, so a CONNECTED
                // event that carries a device also refreshes the stored name.
                updateConnectionState(deviceConnectionState, connectedDevice);
            }
        };
    }
}
