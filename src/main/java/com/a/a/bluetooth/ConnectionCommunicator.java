package com.a.a.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import java.util.List;

/**
 * Connection transport used by the equalizer: initialize once with a handler receiving events,
 * then connect, write and disconnect.
 */
public interface ConnectionCommunicator {

   void initialize(Handler handler, ConnectionListener connectionListener);

   void destroy();

   /**
    * Devices are tried in list order until one connects.
    */
   void connect(List<BluetoothDevice> deviceAddresses);

   /**
    * Writes a byte array to the connected device.
    *
    * @param writeBuffer The byte array to be written.
    */
   void write(byte[] writeBuffer);

   void disconnect();

   void logOpenSockets();

   interface ConnectionListener {
      void onDeviceConnected(BluetoothDevice bluetoothDevice);
   }
}
