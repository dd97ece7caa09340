package com.quarinia.audio.controller.connection;

import com.quarinia.audio.controller.LifecycleCallback;
import com.quarinia.audio.controller.ValueCallback;

/**
 * The DeviceConnectionContract interface describes the methods for the
 * view and presenter in an MVP pattern.
 */
public interface DeviceConnectionContract {
    /**
     * View side of the screen; it receives its presenter through setPresenter.
     */
    interface View extends ValueCallback<Presenter> {
        void setPlayingState(boolean isPlaying);

        void showConnected();

        void showConnecting();

        void showDisconnected();
        void setDeviceName(String deviceName);
        void setDeviceIcon(int deviceIconRes);

        void setBatteryLevel(int batteryLevel);
    }

    /**
     * Presenter - Describes the required methods the
     * presenter should respond to.
     */
    interface Presenter extends LifecycleCallback {
        /**
         * Re-reads play state and connection state and pushes both to the view.
         */
        void refreshConnectionState();
    }
}
