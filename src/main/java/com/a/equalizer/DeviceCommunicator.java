package com.a.equalizer;

import android.bluetooth.BluetoothDevice;
import com.jaldero.equalizer.connection.BluetoothCommunicationState;

/**
 * Defines the set of commands that are used to communicate with the physical device.
 */
public interface DeviceCommunicator {

    /**
     * Listener going to be notifies whenever a requested event has been completed
     */
    interface CommunicatorListener {

        /**
         * @param deviceState - the new state of the device
         */
        void onDeviceStateChanged(BluetoothCommunicationState deviceState);

        /**
         * Indicates that we received the battery level from the device
         *
         * @param batteryLevel - battery level in percent (0..100)
         */
        void onBatteryLevel(int batteryLevel);


        /**
         * @param newSettings - new settings read from  the device
         */
        void onSettingsChanged(EqSettings newSettings);

        /**
         * @param deviceName the name of the device as read from the device
         */
        void onDeviceNameChanged(String deviceName);

        /**
         * @param firmwareVersion the version of the firmware as reported by the device
         */
        void onFirmwareVersionChanged(String firmwareVersion);

        /**
         * @param firmwareVersionNumber the firmware version as a number
         * @param staticDeviceName the static device name
         * @param optimized whether the device is optimized
         */
        void onDeviceProfileChanged(Integer firmwareVersionNumber, String staticDeviceName, boolean optimized);
    }

    /**
     * The listener receives every parsed reply from the device.
     */
    void setListener(CommunicatorListener listener);

    /**
     * Each ask only sends a request; the answer arrives later through the listener.
     */
    void askDeviceState();

    void askDeviceProfile();

    void askDeviceFirmware();

    void askStaticDeviceName();

    void askDeviceName();

    void askDeviceOptimized();

    /**
     * true and false each select one fixed payload stored on the device.
     */
    void setOptimized(boolean value);

    /**
     * Establishes a connection to the device
     *
     * @param addressPrefix - address prefix of the device to connect to
     */
    void connect(String addressPrefix) ;

    /**
     * Disconnects from the device
     */
    void disconnect();

    /**
     * Used to cancel an in-progress connection
     */
    void cancelConnection();

    /**
     * Connect to a compatible freedom device.
     */
    void  connectToCompatibleDevice();

    /**
     * Forces a reconnection using the last supplied address prefix
     *
     * @param notifyOnBluetoothConnectionAltered whether to reconnect automatically on Bluetooth connection changes
     */
    void forceConnect(boolean notifyOnBluetoothConnectionAltered) ;

    /**
     * Prepares the renaming of the headset if the new name is not too long - 20 bytes
     *
     * @param deviceName the new device name to set
     */
    boolean renameDevice(String deviceName);

    /**
     * The settings are stored locally and then written to the device.
     */
    void applySettings(EqSettings settings);

    /**
     * @return the currently connected device. Null if no device is connected.
     */
    BluetoothDevice getConnectedDevice() ;

    /**
     * Use this method to read the current state of the device.
     *
     * @return the current device state
     */
    DeviceInfo getDeviceState() ;

    /**
     * Returns the version as "a.b.c" once read from the device.
     */
    String getFirmware() ;

    String getDeviceName();

    /**
     * @return the version of the hardware
     */
    String getVersion() ;

    /**
     * Null when no device is connected.
     */
    DeviceType getDeviceType() ;

    /**
     * Call this method once when the communicator is not to be used anymore. Do not rely
     * on the garbage collector to do the cleanup for you!
     */
    void destroy();

}
