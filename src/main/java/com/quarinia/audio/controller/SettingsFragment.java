package com.quarinia.audio.controller;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.quarinia.audio.analytics.HeadphonesAnalytics;
import com.quarinia.audio.controller.event.ConnectionStateListener;
import com.quarinia.audio.controller.event.DeviceConnectionBroadcastHandler;
import com.quarinia.audio.service.HeadsetService;
import com.quarinia.audio.service.HeadsetServiceManager;
import com.quarinia.audio.ui.RenameHeadphonesDialog;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;
import com.quarinia.audio.R;

/**
 * Settings of the headset: its name and connection state, renaming it, the battery notification
 * and the headset's optimize mode. The headset rows show only while a headset is connected.
 */
public class SettingsFragment extends Fragment {
    private static final String TAG = "SettingsFragment";

    ViewGroup deviceContainer;
    ViewGroup connectedContainer;
    ViewGroup optimizationContainer;
    TextView deviceNameText;
    TextView disconnectedText;
    TextView deviceNameSummary;
    TextView statusText;
    ImageView statusIcon;
    SwitchButton notificationSwitch;
    SwitchButton optimizationSwitch;

    DeviceConnectionBroadcastHandler connectionMonitor;

    private HeadsetServiceManager headsetService;

    private final HeadsetService.DeviceNameListener nameListener = new HeadsetService.DeviceNameListener() {
        @Override
        public void onDeviceNameSupplied(String deviceName) {
            if (deviceNameSummary != null) {
                deviceNameSummary.setText(deviceName);
            }
        }
    };

    private final HeadsetService.DeviceOptimizationListener optimizationListener = new HeadsetService.DeviceOptimizationListener() {
        @Override
        public void onOptimizationSupplied(Integer currentProfile, String userProfileName, boolean applied) {
            if (optimizationSwitch != null) {
                optimizationSwitch.setCheckedImmediatelyNoEvent(applied);
                optimizationContainer.setVisibility(View.VISIBLE);
            }
        }
    };

    void setupListeners() {
        final Context context = getActivity().getApplicationContext();
        notificationSwitch.setCheckedImmediatelyNoEvent(SharedPreferenceAccessor.isDisplayBatteryNotifications(context));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean enabled) {
                SharedPreferenceAccessor.setDisplayBatteryNotifications(context, enabled);
                // BackgroundBroadcastReceiver shows or removes the notification.
                Intent change = new Intent("com.quarinia.audio.notification_setting_change");
                change.putExtra("com.quarinia.audio.notification_setting_change_value", enabled);
                LocalBroadcastManager.getInstance(context).sendBroadcast(change);
                HeadphonesAnalytics.trackBatteryNotifications(enabled);
            }
        });
        optimizationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean optimized) {
                HeadsetService service = headsetService != null ? headsetService.getService() : null;
                if (service != null) {
                    service.applyOptimization(optimized);
                    HeadphonesAnalytics.trackOptimizeToggle(optimized);
                }
            }
        });
        showConnectionState(false);
    }

    void showRenameDialog() {
        final HeadsetService service = headsetService != null ? headsetService.getService() : null;
        if (service == null || !service.isConnected()) {
            return;
        }
        RenameHeadphonesDialog dialog = new RenameHeadphonesDialog(getActivity());
        dialog.setInitialText(service.getDeviceName());
        dialog.setOnNameEnteredListener(new RenameHeadphonesDialog.OnNameEnteredListener() {
            @Override
            public void onNameEntered(String name) {
                if (service.setDeviceName(name)) {
                    deviceNameSummary.setText(name);
                    HeadphonesAnalytics.trackRename();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        headsetService = new HeadsetServiceManager();
        headsetService.addListener(new HeadsetServiceManager.ServiceListener() {
            @Override
            public void onConnected() {
                HeadsetService service = headsetService.getService();
                service.registerDeviceNameListener(nameListener);
                service.registerDeviceOptimizationListener(optimizationListener);
                showConnectionState(service.isConnected());
                // The optimize mode arrives through the listener.
                service.requestDeviceOptimization();
            }

            @Override
            public void onDisconnected() {
            }
        });
        headsetService.initialize(getContext());

        connectionMonitor.registerConnectionListener(this, new ConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(DeviceConnectionState state, BluetoothDevice device) {
                Logger.debug(TAG, "onConnectionStateChanged: " + state);
                showConnectionState(state == DeviceConnectionState.CONNECTED);
                if (state == DeviceConnectionState.CONNECTED && headsetService.getService() != null) {
                    headsetService.getService().requestDeviceOptimization();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        connectionMonitor.unregisterConnectionListener(this);
        HeadsetService service = headsetService.getService();
        if (service != null) {
            service.unregisterDeviceNameListener(nameListener);
            service.unregisterDeviceOptimizationListener(optimizationListener);
        }
        headsetService.destroy(false);
        headsetService = null;
    }

    private void showConnectionState(boolean connected) {
        if (deviceContainer == null) {
            return;
        }
        HeadsetService service = headsetService != null ? headsetService.getService() : null;
        connectedContainer.setVisibility(connected ? View.VISIBLE : View.GONE);
        disconnectedText.setVisibility(connected ? View.GONE : View.VISIBLE);
        statusText.setVisibility(connected ? View.VISIBLE : View.GONE);
        statusText.setText(R.string.settings_connected_text);
        statusIcon.setEnabled(connected);
        if (!connected) {
            // Shown again once the headset reports its optimize mode.
            optimizationContainer.setVisibility(View.GONE);
        }
        deviceNameSummary.setText(connected && service != null ? service.getDeviceName() : null);
    }
}
