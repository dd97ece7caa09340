/*
 * Keeps a bottom mini music player and a connected-headset view in step with the headset's
 * connection state. It binds to HeadsetService in onCreate and, once bound, registers battery and
 * name listeners and applies the current state. onResume repeats that work and subscribes to
 * connection broadcasts, and onPause drops both. Each state change goes through
 * applyConnectionState, which refreshes the stored device name, and then applyConnectionUI, which
 * switches the player view and calls the overridable onDeviceConnected or onDeviceDisconnected
 * hooks. A state that arrives before the player view group exists is held back and applied later
 * by initViews.
 */
package com.quarinia.audio.controller;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.quarinia.audio.controller.event.ConnectionStateListener;
import com.quarinia.audio.controller.event.DeviceConnectionBroadcastHandler;
import com.quarinia.audio.service.HeadsetService;
import com.quarinia.audio.service.HeadsetServiceAccessor;
import com.quarinia.audio.service.MusicServiceManager;
import com.quarinia.audio.ui.AudioAwareRelativeLayout;
import com.quarinia.audio.ui.ConnectedDeviceView;
import com.quarinia.audio.ui.MiniMusicPlayerViewGroup;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

/**
 * Base implementation for a bottom music player mini-playback view with the ability also to show a remote headset.
 */
public abstract class ConnectedDevicePlayerFragment extends android.support.v4.app.Fragment {

    /**
     * Set from the binder in onServiceConnected and cleared on service disconnect or in onDestroy;
     * the register and unregister helpers use it without a null check, so their callers check it
     * or have just set it.
     */
    protected HeadsetService headsetService;
    DeviceConnectionBroadcastHandler deviceConnectionManager;
    AudioAwareRelativeLayout musicPlayerViewGroup;
    ConnectedDeviceView connectedDeviceView;
    private String connectedDeviceName;
    /**
     * Holds a state received while musicPlayerViewGroup was null; initViews applies and clears it,
     * and a later direct apply also clears it so an old state is not replayed.
     */
    private DeviceConnectionState pendingConnectionState;
    private MusicServiceManager musicPlayerRegistry = new MusicServiceManager();
    private HeadsetServiceAccessor headsetServiceConnector;
    /**
     * True from an applied CONNECTING state until CONNECTED or DISCONNECTED is applied;
     * onServiceConnected reads it to avoid showing the disconnected UI while a connection attempt
     * is still running.
     */
    private boolean isConnecting = false;
    /**
     * Makes initViews show the scanning state only on its first call, even if the views are
     * created again.
     */
    private boolean isInitialViewPending = true;
    private ServiceConnection headsetServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.debug("ConnectedDevicePlayerFragment", "HeadsetService connected - Is Connecting: " + isConnecting);
            headsetService = ((HeadsetService.HeadsetBinder) service).getService();

            // Without a connected-device view nothing is registered or applied here; onResume does
            // that work the next time it runs with the service bound.
            if (connectedDeviceView != null) {
                registerHeadsetListeners();
                BluetoothDevice device = headsetService.getConnectedDevice();
                boolean isHeadsetConnected = device != null;
                if (isHeadsetConnected) {
                    applyConnectionState(DeviceConnectionState.CONNECTED, device);
                } else if (!isConnecting) {
                    applyConnectionState(DeviceConnectionState.DISCONNECTED, device);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info("ConnectedDevicePlayerFragment", "ConnectedDevicePlayerFragment - HeadsetService disconnected");
            // Listeners are removed while the service reference is still valid, before it is
            // nulled.
            unregisterHeadsetListeners();
            headsetService = null;
        }
    };
    /**
     * Called by HeadsetService after registerHeadsetListeners; values are dropped when the device
     * view is absent.
     */
    private HeadsetService.BatteryLevelListener batteryLevelListener = new HeadsetService.BatteryLevelListener() {
        @Override
        public void onBatteryLevelSupplied(int batteryLevel) {
            if (connectedDeviceView != null) {
                connectedDeviceView.setBatteryLevel(batteryLevel);
            }
        }
    };

    private HeadsetService.DeviceNameListener deviceNameListener = new HeadsetService.DeviceNameListener() {
        @Override
        public void onDeviceNameSupplied(String deviceName) {
            if (connectedDeviceView != null) {
                connectedDeviceView.setName(deviceName);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info("ConnectedDevicePlayerFragment", "onCreate");
        super.onCreate(savedInstanceState);
        musicPlayerRegistry.initialize(getContext(), false);
        // Binding starts in onCreate, so the service may already be bound by onResume; if it
        // connects later, onServiceConnected applies the state instead.
        bindHeadsetService();
    }

    /**
     * Registers the music player view group, shows the scanning state once and applies a connection
     * state that arrived while the view group was not yet available.
     */
    void initViews() {
        Logger.debug("ConnectedDevicePlayerFragment", "initViews - register musicPlayerViewGroup: " + musicPlayerViewGroup);
        // Removed again in onDestroyView, which pairs with this registration.
        musicPlayerRegistry.addListener(musicPlayerViewGroup);

        if (isInitialViewPending) {
            MiniMusicPlayerViewGroup playerView = (MiniMusicPlayerViewGroup) getMusicPlayerViewGroup();
            if (playerView != null) {
                playerView.showScanning();
            }
            isInitialViewPending = false;
        }

        // Applied through applyConnectionUI only, so connectedDeviceName keeps whatever value the
        // last applyConnectionState stored.
        if (pendingConnectionState != null) {
            Logger.debug("ConnectedDevicePlayerFragment", "initViews - calling applyConnectionStateMessage()");
            applyConnectionUI(pendingConnectionState);
            pendingConnectionState = null;
        }
    }

    /**
     * Returns the music playback bottom view group instance.
     *
     * @return the bottom playback view group view
     */
    public AudioAwareRelativeLayout getMusicPlayerViewGroup() {
        return musicPlayerViewGroup;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        Logger.debug("ConnectedDevicePlayerFragment", "onResume");
        super.onResume();
        // Playback is refreshed on every resume, whether or not the service is bound yet.
        resetMusicPlayerViewGroup();

        // When the service is not bound yet, this block is skipped and onServiceConnected applies
        // the state once binding completes.
        if (headsetService != null) {
            registerHeadsetListeners();
            BluetoothDevice device = headsetService.getConnectedDevice();
            if (device != null) {
                headsetService.requestStateAndBattery();
                Logger.debug("ConnectedDevicePlayerFragment", "onResume - Headset is connected");
                applyConnectionState(DeviceConnectionState.CONNECTED, device);
            } else {
                Logger.debug("ConnectedDevicePlayerFragment", "onResume - No Headset is connected");
                applyConnectionState(DeviceConnectionState.DISCONNECTED, device);
            }
        }

        // Paired with unregisterConnectionListener in onPause, so connection broadcasts are only
        // handled while resumed; a new listener object is created on each resume.
        deviceConnectionManager.registerConnectionListener(this, createDeviceConnectionListener());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        Logger.debug("ConnectedDevicePlayerFragment", "onPause");
        super.onPause();
        deviceConnectionManager.unregisterConnectionListener(this);

        if (headsetService != null) {
            Logger.info("ConnectedDevicePlayerFragment", "ConnectedDevicePlayerFragment - onPause: unregister headset listeners");
            unregisterHeadsetListeners();
        }
    }

    @Override
    public void onDestroyView() {
        if (musicPlayerViewGroup != null) {
            musicPlayerRegistry.removeListener(musicPlayerViewGroup);
        }
        super.onDestroyView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Called with false, matching the initialize call with false in onCreate.
        musicPlayerRegistry.destroy(false);
        if (headsetService != null) {
            headsetService = null;
        }
        // The binding made in onCreate is released even if the service never connected.
        headsetServiceConnector.unbindService();
        super.onDestroy();
    }

    /**
     * Binds to the {@link HeadsetService}.
     */
    private void bindHeadsetService() {
        // The binding uses the application context, so it is not tied to the hosting activity's
        // context.
        headsetServiceConnector = new HeadsetServiceAccessor(getActivity().getApplicationContext(), headsetServiceConnection);
        headsetServiceConnector.bindService();
    }

    /**
     * Registers listeners for the headset listeners and requests the headset state and battery information.
     */
    private void registerHeadsetListeners() {
        Logger.info("ConnectedDevicePlayerFragment", "ConnectedDevicePlayerFragment - registerHeadsetListenersAndRequestHeadsetState");
        headsetService.registerBatteryLevelListener(batteryLevelListener);
        headsetService.registerDeviceNameListener(deviceNameListener);

        // EQ data is only requested when the headset reports its EQ mode as INSTALLED.
        if (headsetService.getEqMode() == HeadsetEQMode.INSTALLED) {
            headsetService.requestEq();
        }

        headsetService.requestStateAndBattery();
    }

    /**
     * Unregisters listeners for the headset listeners.
     */
    private void unregisterHeadsetListeners() {
        Logger.info("ConnectedDevicePlayerFragment", "ConnectedDevicePlayerFragment - unregisterHeadsetListeners");
        headsetService.unregisterBatteryLevelListener(batteryLevelListener);
        headsetService.unregisterDeviceNameListener(deviceNameListener);
    }

    /**
     * Refreshes the playback state of the music player view group.
     */
    public void resetMusicPlayerViewGroup() {
        if (musicPlayerViewGroup != null) {
            musicPlayerViewGroup.updatePlayback();
        }
    }

    private ConnectionStateListener createDeviceConnectionListener() {
        return new ConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(DeviceConnectionState state, BluetoothDevice device) {
                Logger.debug("ConnectedDevicePlayerFragment", "updateDeviceConnectionUI");
                // Example: a CONNECTED broadcast before the view group exists is stored as
                // pending, and initViews later runs applyConnectionUI with CONNECTED.
                if (musicPlayerViewGroup != null) {
                    Logger.debug("ConnectedDevicePlayerFragment", "updateDeviceConnectionUI - state: " + state);
                    applyConnectionState(state, device);
                    pendingConnectionState = null;
                } else {
                    Logger.debug("ConnectedDevicePlayerFragment", "updateDeviceConnectionUI - View group is NULL - state: " + state);
                    pendingConnectionState = state;
                }
            }
        };
    }

    private void applyConnectionState(DeviceConnectionState state, BluetoothDevice device) {
        // The name is refreshed only for a non-null device; on disconnect the previous name stays
        // stored, but the disconnected UI does not use it.
        if (device != null) {
            connectedDeviceName = headsetService != null ? headsetService.getDeviceName() : null;
        }

        applyConnectionUI(state);
    }

    private void applyConnectionUI(DeviceConnectionState state) {
        Logger.debug("ConnectedDevicePlayerFragment", "applyConnectionUI - state: " + state);
        // The view group must be a MiniMusicPlayerViewGroup for this cast to succeed; each branch
        // below updates isConnecting before changing the view.
        MiniMusicPlayerViewGroup playerView = (MiniMusicPlayerViewGroup) getMusicPlayerViewGroup();
        switch (state) {
            case CONNECTING:
                isConnecting = true;
                playerView.showScanning();
                break;
            case CONNECTED:
                isConnecting = false;
                playerView.updateConnectionState(true);
                // The connected UI is updated before the onDeviceConnected hook runs, so an
                // override sees the updated views.
                updateUIForConnectedState();
                onDeviceConnected();
                break;
            case DISCONNECTED:
                isConnecting = false;
                playerView.updateConnectionState(false);
                updateUIForDisconnectedState();
                onDeviceDisconnected();
                break;
        }
    }

    /**
     * Callback that will be executed after the application has successfully connected to the headset.
     */
    public void onDeviceConnected() {
        Logger.debug("ConnectedDevicePlayerFragment", "onDeviceConnected");
    }

    /**
     * Callback that will be executed after the application has disconnected from the headset.
     */
    public void onDeviceDisconnected() {
        Logger.debug("ConnectedDevicePlayerFragment", "onDeviceDisconnected");
    }

    /**
     * Executes when the application has connected the headset. It requests the headset state and
     * battery information from the {@link HeadsetService} and shows the connected device.
     */
    private void updateUIForConnectedState() {
        Logger.debug("ConnectedDevicePlayerFragment", "updateUIForConnectedState - mConnectedDeviceViewGroup: " + connectedDeviceView);
        if (headsetService != null) {
            headsetService.requestStateAndBattery();
        }

        resetMusicPlayerViewGroup();
        if (connectedDeviceView != null) {
            // Shows the name captured by applyConnectionState, which is null if the service was
            // unbound at that moment.
            connectedDeviceView.setDeviceIcon(R.drawable.ic_custom_large);
            connectedDeviceView.setDeviceName(connectedDeviceName);
        }
    }

    /**
     * Executes when the application disconnects from the headset and shows the disconnected UI.
     */
    private void updateUIForDisconnectedState() {
        resetMusicPlayerViewGroup();
        if (connectedDeviceView != null) {
            // The disconnected view replaces the icon and name set in the connected state.
            connectedDeviceView.showDisconnectedState();
        }
    }
}
