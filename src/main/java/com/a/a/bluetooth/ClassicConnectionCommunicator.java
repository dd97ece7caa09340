/*
 * Keeps one Bluetooth Classic RFCOMM link open to an audio device and reports its progress as
 * Messages on the caller's handler. connect() starts a ConnectDevicesThread that tries the listed
 * devices in order. Before each device it waits for earlier sockets to close, and it postpones any
 * device whose socket closed too recently. The first socket that connects goes to onConnected,
 * which starts a ConnectedThread. That thread forwards each read to callbackHandler until the
 * stream ends, then calls connectionLost. Both threads share socketsInUse (open sockets by
 * address) and closingSockets (address to close time). closingSockets is pruned on a
 * HandlerThread, which also retries a postponed device. initialize must run first, since the
 * handlers and adapter are set there.
 */
package com.a.a.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.a.equalizer.ConnectionEvent;
import com.jaldero.equalizer.connection.BluetoothCommunicationState;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClassicConnectionCommunicator implements ConnectionCommunicator {

   private static final String SOURCE = "BTClassicConnectionCommunicator";

   // Serial Port Profile UUID used for the RFCOMM socket.
   private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

   /**
    * Sleep between polls in waitForOpenSocketsToClose; with its 26-poll cap, one wait lasts at
    * most 26 × 250 = 6500 ms.
    */
   private static long socketPollIntervalMillis = 250;
   /**
    * Minimum age in ms before a closingSockets entry counts as expired; the removal runnable is
    * posted 100 ms later (2600 ms), so the entry that scheduled it has expired by the time it
    * runs.
    */
   private static long socketClosureTimeFrame = 2500;

   private Context context;
   private BluetoothAdapter bluetoothAdapter;
   private BluetoothAudioProfileAccessor reporter;
   /**
    * Read under the instance lock by write(), which drops bytes unless this reports connected.
    */
   private BluetoothCommunicationState state = BluetoothCommunicationState.start();

   /**
    * The device last handed to the listener; cleared on disconnect(), on a matching ACL
    * disconnect, when Bluetooth is found off and at the start of each new connect().
    */
   private BluetoothDevice connectedDevice = null;
   // Device whose connection attempt was postponed until its previous socket finished closing.
   private BluetoothDevice reconnectDevice;

   /**
    * The running connection attempt or null; run() compares it by identity before clearing, so a
    * finishing attempt does not clear a newer one.
    */
   private ConnectDevicesThread connectDevicesThread;
   private ConnectedThread connectedThread;
   /**
    * Address to the wall-clock time its socket was closed; every access synchronizes on this map
    * because the attempt thread, the connected thread and the timeout thread all touch it.
    */
   private Map<String, Long> closingSockets = new LinkedHashMap<>();
   /**
    * Sockets created for an attempt and not yet closed successfully, by address; an entry is added
    * before connect() blocks, so a later attempt sees it and waits for it to go.
    */
   private Map<String, BluetoothSocket> socketsInUse = new ConcurrentHashMap<>();

   /**
    * Runs on socketTimeoutHandler, posted once per socket close; drops expired entries and, if the
    * postponed device's entry is among them, retries it. Example: A's socket closes at t=0 and the
    * runnable runs at t=2600; 0 <= 2600 - 2500, so A is removed and, if A was postponed,
    * connectToDevice(A) is called.
    */
   private Runnable removeClosedSocketsRunnable = new Runnable() {
      @Override
      public void run() {
         // The field is moved into this local while the closingSockets lock is held, so only one
         // run of the runnable can pick up the postponed device.
         BluetoothDevice reconnectDevice = null;
         synchronized (closingSockets) {
            // Addresses are collected first and removed after the loop, because removing from a
            // LinkedHashMap while iterating its entrySet throws ConcurrentModificationException.
            Set<String> removalAddresses = new HashSet<>();
            for (Map.Entry<String, Long> closingSocketEntry : closingSockets.entrySet()) {
               String deviceAddress = closingSocketEntry.getKey();
               if (isClosingSocketExpired(closingSocketEntry)) {
                  if (ClassicConnectionCommunicator.this.reconnectDevice != null && ClassicConnectionCommunicator.this.reconnectDevice.getAddress().equals(deviceAddress)) {
                     reconnectDevice = ClassicConnectionCommunicator.this.reconnectDevice;
                     ClassicConnectionCommunicator.this.reconnectDevice = null;
                  }
                  removalAddresses.add(deviceAddress);
                  Logger.debug(SOURCE, "updateSocketTimeoutMapRunnable - Remove closed socket from closingSockets: " + deviceAddress);
               } else {
                  Logger.debug(SOURCE, "updateSocketTimeoutMapRunnable - Not enough time has passed for " + deviceAddress + " to remove it from closingSockets map.");
               }
            }
            for (String deviceAddress : removalAddresses) {
               closingSockets.remove(deviceAddress);
            }
         }
         // The same guard connect() applies first: while any socket reports connected, the
         // postponed device is dropped and not retried.
         if (reconnectDevice != null && !isAnySocketConnected()) {
            Logger.debug(SOURCE, "Trying to connect to " + reconnectDevice + " again.");
            connectToDevice(reconnectDevice);
         }
      }
   };

   private HandlerThread socketTimeoutThread;
   private Handler socketTimeoutHandler;
   private Handler callbackHandler;
   private ConnectionListener connectionListener;

   /**
    * Turns system ACL and bond broadcasts into events; it is registered in initialize only when an
    * adapter exists.
    */
   private final BroadcastReceiver aclReceiver = new BluetoothActionReceiver(new BluetoothActionReceiver.ActionListener() {

      @Override
      public void onDeviceConnected(final String deviceAddress) {
         // The event reaches callbackHandler 500 ms later with the address in msg.obj; no
         // connection is started here.
         sendDelayedEvent(ConnectionEvent.BLUETOOTH_DEVICE_CONNECTED, deviceAddress, 500);
      }

      @Override
      public void onDeviceDisconnected(final String deviceAddress) {
         // Only a disconnect of the device this class reported clears it; other devices' ACL drops
         // leave the current device and listener untouched.
         if (connectedDevice != null && connectedDevice.getAddress().equals(deviceAddress)) {
            connectedDevice = null;
            notifyListener(null);
            sendDelayedEvent(ConnectionEvent.BLUETOOTH_DEVICE_DISCONNECTED, deviceAddress, 500);
         } else {
            Logger.debug(SOURCE, "ACTION_ACL_DISCONNECTED - device does not match a connected device so will ignore.");
         }
      }

      @Override
      public void onBondStateChanged(int bondState) {
         // Once the device is bonded, report the paired state.
         if (bondState == BluetoothDevice.BOND_BONDED) {
            // setState may still replace this with bluetoothDisabled if the adapter is off at that
            // moment.
            setState(BluetoothCommunicationState.paired());
         }
      }
   });

   public ClassicConnectionCommunicator(Context context, BluetoothAudioProfileAccessor reporter) {
      Logger.info(SOURCE, "Constructor");
      this.context = context;
      this.reporter = reporter;
   }

   @Override
   public void initialize(Handler callbackHandler, ConnectionListener connectionListener) {
      // callbackHandler must be set before any setState or event, since every report is posted
      // through it.
      this.callbackHandler = callbackHandler;
      this.connectionListener = connectionListener;
      bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if (bluetoothAdapter != null) {
         registerReceiver();
      } else {
         // setState skips its disabled check here because the adapter is null, so noBluetooth is
         // what gets posted.
         setState(BluetoothCommunicationState.noBluetooth());
      }
      // Created even without an adapter, so destroy() can quit the thread and socket closes have a
      // handler to post to.
      createSocketTimeoutHandler();
   }

   private void createSocketTimeoutHandler() {
      socketTimeoutThread = new HandlerThread("socketTimeoutHandlerThread");
      socketTimeoutThread.start();
      socketTimeoutHandler = new Handler(socketTimeoutThread.getLooper());
   }

   @Override
   public void disconnect() {
      Logger.info(SOURCE, "disconnect()");
      // Clear the connected device so that a new connection can be made if needed.
      connectedDevice = null;
      notifyListener(null);
      // Also clears the fresh-ACL address, so a later failure no longer counts as a retry case in
      // isRetryNeeded.
      SharedPreferenceAccessor.clearFreshAclConnectionAddress(context);
      // Cancel any threads currently attempting to make a connection
      cancelAnyCurrentConnections();
   }

   @Override
   public void write(byte[] writeBytes) {
      ConnectedThread connectedThread;
      // State and thread are read together under the lock; the write itself runs outside it, so a
      // slow stream write does not hold up setState or cancellation.
      synchronized (this) {
         if (!state.isConnected()) {
            Logger.debug(SOURCE, "Trying to write, but state is not connected. It is " + state);
            return;
         }
         connectedThread = this.connectedThread;
      }
      if (connectedThread != null) {
         connectedThread.write(writeBytes);
      } else {
         Logger.debug(SOURCE, "write - The ConnectedThread was null, so will not write.");
      }
   }

   /**
    * Cancels the threads that make and manage connections with other devices.
    */
   public synchronized void cancelCurrentThreads() {
      // The state is set to idle after cancelling, so listeners see idle rather than the cancelled
      // attempt's last state.
      Logger.debug(SOURCE, "cancelCurrentThreads()");
      cancelAnyCurrentConnections();
      setState(BluetoothCommunicationState.idle());
   }

   private void registerReceiver() {
      Logger.info(SOURCE, "doRegisterReceiver");
      IntentFilter filter = new IntentFilter();
      filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
      filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
      filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
      // The three actions match the three callbacks of aclReceiver; destroy unregisters it under
      // the same adapter check.
      context.registerReceiver(aclReceiver, filter);
   }

   @Override
   public synchronized void destroy() {
      // Runs cancelCurrentThreads, then quits the timeout thread, so pending removal runnables and
      // reconnect retries queued there no longer run.
      Logger.debug(SOURCE, "destroy() - socketsInUse: " + socketsInUse.size());
      // cancel all of the connect and connected threads.
      cancelCurrentThreads();
      // Without an adapter, initialize registered no receiver.
      if (bluetoothAdapter != null) {
         context.unregisterReceiver(aclReceiver);
      }
      socketTimeoutThread.quit();
      // Sockets still registered at this point are reported but not closed here.
      for (BluetoothSocket bluetoothSocket : socketsInUse.values()) {
         Logger.warn(SOURCE, "STOP CALLED but socket not closed: " + bluetoothSocket + ". Connected: " + bluetoothSocket.isConnected());
      }
   }

   @Override
   public synchronized void logOpenSockets() {
      for (BluetoothSocket bluetoothSocket : socketsInUse.values()) {
         Logger.debug(SOURCE, "Socket in use: " + bluetoothSocket + ". Connected: " + bluetoothSocket.isConnected());
      }
      synchronized (closingSockets) {
         for (String deviceAddress : closingSockets.keySet()) {
            Logger.debug(SOURCE, "LOG - Closing Sockets contains: " + deviceAddress);
         }
      }
   }

   @SuppressLint("MissingPermission")
   synchronized void setState(BluetoothCommunicationState state) {
      Logger.info(SOURCE, "setState(): " + state);
      // Check whether Bluetooth was just disabled, if so ensure state is up to date and threads are cancelled.
      if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
         state = BluetoothCommunicationState.bluetoothDisabled();
         connectedDevice = null;
         notifyListener(null);
      }
      this.state = state;
      sendStateChanged(state);
   }

   private void sendStateChanged(BluetoothCommunicationState state) {
      // what is the event code and obj is the state object; the handler's owner unpacks both.
      callbackHandler.obtainMessage(ConnectionEvent.STATE_CHANGED.getCode(), state).sendToTarget();
   }

   private void sendEvent(ConnectionEvent connectionEvent) {
      callbackHandler.obtainMessage(connectionEvent.getCode()).sendToTarget();
   }

   private void sendDelayedEvent(ConnectionEvent connectionEvent, Object deviceAddress, int delay) {
      // The delay is in milliseconds and the device address travels as msg.obj.
      Message msg = callbackHandler.obtainMessage(connectionEvent.getCode(), deviceAddress);
      callbackHandler.sendMessageDelayed(msg, delay);
   }

   /**
    * Only a one-device request can match a running attempt; a multi-device request always cancels
    * and restarts.
    */
   private boolean isSingleDeviceUnderway(List<BluetoothDevice> devices) {
      if (devices.size() == 1) {
         return isConnectingTo(devices.get(0).getAddress());
      }
      return false;
   }

   private boolean isConnectingTo(String deviceAddress) {
      // Copied to a local because another thread can null the field between the null check and the
      // getLastAddress call.
      ConnectDevicesThread connectDevicesThread = this.connectDevicesThread;
      Logger.debug(SOURCE, "clearConnectedThreads - mConnectDevicesThread: " + this.connectDevicesThread + ", mConnectedThread: " + connectedThread + ", socketsInUse: " + socketsInUse.size());
      if (connectDevicesThread != null && !connectDevicesThread.isCancelled()) {
         String lastAttemptAddress = connectDevicesThread.getLastAddress();
         // True when an uncancelled attempt's current target is this address; getLastAddress is
         // null between devices or after a failed connect.
         return (lastAttemptAddress != null) && lastAttemptAddress.equals(deviceAddress);
      } else {
         return false;
      }
   }

   public void cancelAnyCurrentConnections() {
      // Both cancels record the closed addresses in closingSockets, which later attempts use to
      // decide whether to wait or postpone.
      Logger.debug(SOURCE, "cancelAnyCurrentConnections - mConnectDevicesThread: " + connectDevicesThread + ", mConnectedThread: " + connectedThread + ", socketsInUse: " + socketsInUse.size());
      // Cancel any thread currently running a connection
      clearConnectedThread();
      clearConnectDevicesThread();
   }

   private void clearConnectDevicesThread() {
      // The first check avoids taking the lock when no attempt exists; the second is needed
      // because another thread may null the field meanwhile.
      if (connectDevicesThread != null) {
         synchronized (this) {
            if (connectDevicesThread != null) {
               Logger.info(SOURCE, "clearConnectedDevicesThread() - state is " + state + ". Cancelling the ConnectPairedDevicesThread.");
               connectDevicesThread.cancel();
               connectDevicesThread = null;
            }
         }
      }
   }

   private void clearConnectedThread() {
      // Same double check as for the attempt thread; cancelling closes this link's streams and
      // socket.
      if (connectedThread != null) {
         synchronized (this) {
            if (connectedThread != null) {
               Logger.info(SOURCE, "clearConnectedThread() - state is " + state + ". Cancelling the connectThread.");
               connectedThread.cancel();
               connectedThread = null;
            }
         }
      }
   }

   private void connectToDevice(BluetoothDevice device) {
      // Wrapping the single device lets connect() treat a retry of an address already being tried
      // as already underway.
      List<BluetoothDevice> devicesToConnectTo = new ArrayList<>(1);
      devicesToConnectTo.add(device);
      connect(devicesToConnectTo);
   }

   /**
    * Connects to the device.
    */
   @Override
   public void connect(final List<BluetoothDevice> devices) {
      Logger.debug(SOURCE, "connect - devices: " + devices.size());

      // A connected socket in socketsInUse blocks every new request; a socket still in its
      // blocking connect() does not count here.
      if (isAnySocketConnected()) {
         Logger.debug(SOURCE, "Socket already connected. Will not attempt to connect.");
         return;
      }

      Logger.debug(SOURCE, "connect() - mConnectedDevice: " + connectedDevice + ", state: " + state);

      // Example: connect([A]) while the running attempt targets A returns here; connect([A, B])
      // goes on to cancel and restart.
      if (isSingleDeviceUnderway(devices)) {
         Logger.debug(SOURCE, "connect - Connection already underway for address: " + devices.get(0).getAddress());
         return;
      }

      connectedDevice = null;
      notifyListener(null);

      // Cancelling only sets the old attempt's flag; its socket closes on its own thread, which is
      // why the new thread waits for socketsInUse to empty.
      cancelAnyCurrentConnections();

      // The shared socketsInUse map is passed in, so the new thread sees sockets that older
      // threads have not yet closed.
      connectDevicesThread = new ConnectDevicesThread(devices, socketsInUse);
      connectDevicesThread.start();
   }

   @SuppressLint("MissingPermission")
   synchronized void onConnected(BluetoothSocket socket, BluetoothDevice device) {
      // Called from the attempt thread after run() has usually cleared connectDevicesThread. The
      // cancel below stops whatever attempt or link is still registered, closing an older link's
      // socket before the new one takes over.
      Logger.debug(SOURCE, "connected - " + device.getName());

      // Cancel any thread currently running a connection
      cancelAnyCurrentConnections();

      // Start the thread to manage the connection and perform transmissions
      connectedThread = new ConnectedThread(device.getAddress(), socket);
      connectedThread.start();
      // Set after the ConnectedThread starts, so write() never sees the connected state without a
      // thread to write through.
      setState(BluetoothCommunicationState.connected());
   }

   private void notifyListener(BluetoothDevice device) {
      // A null listener, as before initialize, means no notification is sent.
      if (connectionListener != null) {
         connectionListener.onDeviceConnected(device);
      }
   }

   /**
    * Indicates whether the closing socket timeout has expired or not.
    *
    * @param closingSocketEntry The entry in the closing sockets map key - device address, value - time the socket was closed.
    *
    * @return returns true if the socket closure time has expired, else false.
    */
   private boolean isClosingSocketExpired(Map.Entry<String, Long> closingSocketEntry) {
      // Example: now = 10000 gives a cutoff of 7500; a socket closed at 7500 has expired, while
      // one closed at 7600 has not.
      long now = currentTimeMillis();
      long timeFrame = now - socketClosureTimeFrame;
      Logger.info(SOURCE, "removeClosingSocket - now: " + now + ", socketClosureTimeFrame: " + timeFrame + ", closing socket time: " + closingSocketEntry.getValue());
      return closingSocketEntry.getValue() <= timeFrame;
   }

   /**
    * Obtains the current time in milli seconds.
    *
    * @return Returns the current time in milli seconds.
    */
   private long currentTimeMillis() {
      // Both close stamps and comparisons use this same wall-clock reading, so their difference is
      // in consistent units.
      Calendar calendar = Calendar.getInstance();
      return calendar.getTimeInMillis();
   }

   /**
    * Indicates whether any socket is connected or not.
    *
    * @return Returns indication of whether any sockets are connected or not.
    */
   private boolean isAnySocketConnected() {
      for (BluetoothSocket socket : socketsInUse.values()) {
         // This checks the socket's own connected flag, not map membership, so sockets whose
         // connect is still pending do not count.
         if (socket.isConnected()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Indicates that the connection attempt failed and notifies the callback handler.
    */
   private void connectionFailed() {
      Logger.debug(SOURCE, "connectionFailed() - socketsInUse: " + socketsInUse);
      // The event goes out before the state change; cancelling last drops any still-registered
      // attempt and link.
      sendEvent(ConnectionEvent.CONNECTION_FAILED);
      setState(BluetoothCommunicationState.connectionFailed());
      reporter.logDeviceState("connectionFailed", true);
      logOpenSockets();
      cancelAnyCurrentConnections();
   }

   /**
    * Indicates that the connection was lost and notifies the callback handler.
    */
   private void connectionLost() {
      Logger.debug(SOURCE, "connectionLost()");
      // Runs on the ConnectedThread itself at the end of its loop; clearing the link cancels this
      // same thread, which closes its socket and records the close in closingSockets.
      sendEvent(ConnectionEvent.CONNECTION_LOST);
      setState(BluetoothCommunicationState.idle());
      logOpenSockets();
      clearConnectedThread();
   }

   @SuppressLint("MissingPermission")
   private class ConnectDevicesThread extends Thread {
      private BluetoothSocket socket;
      private BluetoothDevice connectedDevice;
      /**
       * Set just before the blocking connect and nulled on failure or close; getLastAddress falls
       * back to it for multi-device lists.
       */
      private String lastAddress;
      private boolean cancelled = false;
      /**
       * True when the last device handled was skipped because its socket is still closing; it
       * suppresses connectionFailed, since the removal runnable will retry that device.
       */
      private boolean needsClosureWait;

      private final List<BluetoothDevice> devices;
      private final Map<String, BluetoothSocket> socketsInUse;

      ConnectDevicesThread(List<BluetoothDevice> devices, Map<String, BluetoothSocket> socketsInUse) {
         this.devices = devices;
         this.socketsInUse = socketsInUse;
      }

      public String getLastAddress() {
         // A one-device list reports its address from the start, so a repeat request counts as
         // underway even before this thread has created the socket.
         if (devices.size() == 1) {
            return devices.get(0).getAddress();
         }
         return lastAddress;
      }

      public boolean isCancelled() {
         return cancelled;
      }

      @Override
      public void run() {
         Logger.info(SOURCE, "ConnectPairedDevicesThread: run - " + this);
         String deviceAddress = null;
         needsClosureWait = false;
         // Cancel discovery because it will slow down the connection
         if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
         }

         Logger.debug(SOURCE, "ConnectPairedDevicesThread: mmDevices: " + devices.size() + ", socketsInUse: " + socketsInUse.size());
         // Cancellation is checked before each device and again between creating and connecting
         // the socket, but not during the blocking connect itself.
         for (BluetoothDevice device : devices) {
            if (cancelled) {
               Logger.debug(SOURCE, "ConnectPairedDevicesThread: since cancelled will stop looping through mmDevices.");
               break;
            }

            // Waits on sockets for any address, not just this device's, before each device is
            // tried.
            waitForOpenSocketsToClose();
            Logger.info(SOURCE, "AFTER waitForPreviousSocketClosure");
            BluetoothSocket mmSocket;
            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            needsClosureWait = isDeviceSocketClosing(device);
            // isDeviceSocketClosing has stored this device as the outer reconnectDevice, so it is
            // retried when its closure entry expires.
            if (needsClosureWait) {
               Logger.debug(SOURCE, "needToWaitForThisDeviceSocketClosureToComplete");
               continue;
            }
            try {
               Logger.debug(SOURCE, "ConnectPairedDevicesThread: createRfcommSocketToServiceRecord, device: " + device.getName());
               mmSocket = device.createRfcommSocketToServiceRecord(sppUuid);
            } catch (IOException e) {
               Logger.debug(SOURCE, "ConnectPairedDevicesThread: createRfcommSocketToServiceRecord failed, exception: " + e.getMessage());
               // A creation failure moves on to the next device without touching socketsInUse or
               // the stored attempt addresses.
               continue;
            }
            deviceAddress = device.getAddress();
            // Stored before the cancel check, so a cancel that breaks here leaves the post-loop
            // branch to close this socket.
            socket = mmSocket;

            if (cancelled) {
               Logger.debug(SOURCE, "ConnectPairedDevicesThread: since cancelled will stop looping through mmDevices.");
               break;
            }

            // Make a connection to the BluetoothSocket
            try {
               Logger.debug(SOURCE, "ConnectPairedDevicesThread: mmSocket.connect() - device: " + device + ", mmSocket: " + socket + ", sockets in use: " + socketsInUse.size());
               // Registered before connect() so concurrent attempts wait on it, and
               // isAnySocketConnected sees it once it connects.
               socketsInUse.put(device.getAddress(), socket);
               lastAddress = deviceAddress;
               socket.connect();
               // Since we succeeded in connecting, clear the last connection address
               SharedPreferenceAccessor.clearLastConnectAttemptAddress(context);
               // Clears any postponed retry, since a link is now up.
               reconnectDevice = null;

               // A cancel that arrived during the blocking connect closes the fresh socket, so it
               // is recorded as closing and the newer attempt can proceed.
               if (cancelled) {
                  Logger.debug(SOURCE, "2. ConnectPairedDevicesThread: Cancelled Closing mmSocket.connected - device: " + device);
                  closeCurrentSocket(deviceAddress);
               } else {
                  this.connectedDevice = device;
                  Logger.debug(SOURCE, "2. ConnectPairedDevicesThread: mmSocket.connected - device: " + device);

                  if (connectedDevice != null) {
                     // Save the details of the connected device
                     ClassicConnectionCommunicator.this.connectedDevice = connectedDevice;
                     notifyListener(ClassicConnectionCommunicator.this.connectedDevice);
                  }

               }
               // Reached after both success and a late cancel, so no further devices are tried.
               break;
            } catch (IOException e) {
               this.lastAddress = null;
               Logger.debug(SOURCE, "ConnectPairedDevicesThread: Closing socket " + socket + " due to IOException - " + e.getMessage() + ", sockets in use: " + socketsInUse.size());

               // Close the socket
               if (isRetryNeeded(device)) {
                  HashMap<String, String> contextParams = new HashMap<>(1);
                  contextParams.put("tag", "ConnectionIssue");
                  Logger.info(SOURCE, "ANALYZE: First attempt at connecting " + device.getAddress() + " failed.", contextParams, null);
                  SharedPreferenceAccessor.setLastConnectAttemptAddress(context, device.getAddress());
               }
               // The fresh-ACL address is cleared after any failure, so it can mark a retry case
               // at most once.
               SharedPreferenceAccessor.clearFreshAclConnectionAddress(context);
               // The failed socket leaves socketsInUse here, so the next device's wait returns
               // immediately; its address is still marked as closing.
               closeCurrentSocket(deviceAddress);
            }
         }

         // If socket is null then all of the paired devices have been attempted and there has been no successful connection.
         Logger.debug(SOURCE, "ConnectPairedDevicesThread: mmSocket: " + socket);

         // Reset connectDevices, so that it can run again later

         synchronized (ClassicConnectionCommunicator.this) {
            // Only clear the connectDevicesThread if it hasn't been cancelled already or a new attempt has been initiated.
            // This is to stop this status accidentally being reset when one connection attempt is running and a subsequent
            // attempt to connect is initiated.
            if (!cancelled && connectDevicesThread != null && connectDevicesThread == this) {
               // Cleared before onConnected or connectionFailed runs, so their cancel calls find
               // no attempt to cancel.
               connectDevicesThread = null;
               Logger.debug(SOURCE, "ConnectPairedDevicesThread: mConnectDevicesThread cleared as NOT cancelled. " + this);
            }
         }

         Logger.debug(SOURCE, "ConnectPairedDevicesThread: Device: " + connectedDevice + ", Cancelled: " + cancelled);
         // Not cancelled with a device: publish it, ask for audio, then start the link. Not
         // cancelled without one: report failure unless the last device was postponed. Cancelled:
         // close any socket still held.
         if (!cancelled) {
            if (connectedDevice != null) {
               // Save the details of the connected device
               ClassicConnectionCommunicator.this.connectedDevice = connectedDevice;
               notifyListener(ClassicConnectionCommunicator.this.connectedDevice);

               Logger.debug(SOURCE, "ConnectPairedDevicesThread: mConnectedDevice: " + ClassicConnectionCommunicator.this.connectedDevice + ", mmSocket connected: " + socket.isConnected());
               // The audio connection is requested before onConnected sets the connected state.
               reporter.forceAudioConnection(ClassicConnectionCommunicator.this.connectedDevice);
               onConnected(socket, connectedDevice);
            } else {
               ClassicConnectionCommunicator.this.connectedDevice = null;
               notifyListener(null);
               if (socket != null) {
                  Logger.debug(SOURCE, "ConnectPairedDevicesThread: Connection failed. Socket: " + socket + " - connected: " + socket.isConnected());
               }
               // Only the last device counts. Example: with [A, B], A is skipped as closing and B
               // then fails, so the flag is false and the failure is reported. With [A] alone, no
               // failure is reported and A is retried later.
               if (!needsClosureWait) {
                  connectionFailed();
               }
            }
         } else {
            Logger.debug(SOURCE, "ConnectPairedDevicesThread: Closing socket as thread was cancelled");
            // A no-op when closeCurrentSocket already ran inside the loop, because the socket is
            // null by then.
            closeCurrentSocket(deviceAddress);
         }
      }

      private boolean isRetryNeeded(BluetoothDevice device) {
         String lastConnectionAttemptAddress = SharedPreferenceAccessor.getLastConnectAttemptAddress(context);
         String freshAclConnectionAddress = SharedPreferenceAccessor.getFreshAclConnectionAddress(context);
         boolean isFreshAclConnectionAddress = freshAclConnectionAddress != null && freshAclConnectionAddress.equals(device.getAddress());
         boolean bluetoothEnabled = bluetoothAdapter.isEnabled();
         boolean usingConnectedDevicesForConnection = SharedPreferenceAccessor.isReconnectingConnectedDevice(context);
         Logger.debug(SOURCE, "ConnectPairedDevicesThread: lastConnectAttemptAddress = " + lastConnectionAttemptAddress + ", freshAclConnectionAddress: " + freshAclConnectionAddress + ", usingConnectedDevicesForConnection: " + usingConnectedDevicesForConnection + ", bluetooth enabled: " + bluetoothEnabled);
         // True only while Bluetooth is enabled and either the address is the fresh-ACL address,
         // or reconnect mode is on and this address differs from the stored last attempt.
         return bluetoothEnabled && (isFreshAclConnectionAddress || (usingConnectedDevicesForConnection && (lastConnectionAttemptAddress == null || !lastConnectionAttemptAddress.equals(device.getAddress()))));
      }

      private void closeCurrentSocket(String deviceAddress) {
         // Resets the attempt fields so getLastAddress and the post-loop checks see no connection.
         lastAddress = null;
         closeSocket(deviceAddress, socket);
         socket = null;
         connectedDevice = null;
      }

      private void waitForOpenSocketsToClose() {
         Logger.info(SOURCE, "ConnectPairedDevicesThread: waitForOpenSocketsToClose");
         int count = 0;
         // Polls up to 26 times; a debug line is logged at each whole second (counts 4, 8, ...).
         // An interrupt only cuts one sleep short and still counts as a poll.
         while (!socketsInUse.isEmpty() && count < 26 && !cancelled) {
            double elapsedSeconds = (count * 0.25);
            if (elapsedSeconds > 0 && (elapsedSeconds % 1) == 0) {
               Logger.debug(SOURCE, "ConnectPairedDevicesThread: Thread waiting for previous Bluetooth socket to close - " + elapsedSeconds + " seconds. socketsInUse: " + socketsInUse.size());
            }
            try {
               sleep(ClassicConnectionCommunicator.socketPollIntervalMillis);
            } catch (InterruptedException e) {
               Logger.debug(SOURCE, "ConnectPairedDevicesThread: Interupted whilst sleeping. " + e.getMessage());
            }
            count++;
         }
         // After the wait, only the first remaining socket is force-closed; any others stay in
         // socketsInUse.
         if (!cancelled && !socketsInUse.isEmpty()) {
            Map.Entry<String, BluetoothSocket> firstEntry = socketsInUse.entrySet().iterator().next();
            BluetoothSocket closingSocket = firstEntry.getValue();
            // Close the first remaining socket; closing it adds its address with a timestamp to the closing map.
            // The sockets are removed from the closing map after a timeout that is greater than the wait above.
            Logger.debug(SOURCE, "ConnectPairedDevicesThread: A previous socket " + closingSocket + " was not closed. Closing it now. Was connected: " + closingSocket.isConnected());
            closeSocket(firstEntry.getKey(), closingSocket);
         }
      }

      private boolean isDeviceSocketClosing(BluetoothDevice mmDevice) {
         // Prunes expired entries. It returns true on an unexpired entry for this device's
         // address, recording the device for a retry. Expired entries seen before that match stay
         // until a later pass.
         synchronized (closingSockets) {
            Set<String> removalAddresses = new HashSet<>();
            for (Map.Entry<String, Long> closingSocketEntry : closingSockets.entrySet()) {
               if (isClosingSocketExpired(closingSocketEntry)) {
                  removalAddresses.add(closingSocketEntry.getKey());
               } else if (closingSocketEntry.getKey().equals(mmDevice.getAddress())) {
                  reconnectDevice = mmDevice;
                  return true;
               }
            }
            for (String deviceAddress : removalAddresses) {
               closingSockets.remove(deviceAddress);
            }
            return false;
         }
      }

      public void cancel() {
         // The flag is checked only between steps, so a blocking connect keeps running; the thread
         // closes its own socket once it sees the flag.
         cancelled = true;
         synchronized (ClassicConnectionCommunicator.this) {
            connectDevicesThread = null;
            Logger.debug(SOURCE, "ConnectPairedDevicesThread: cancel - mConnectDevicesThread cleared. " + this);
         }
      }

      private void closeSocket(String deviceAddress, BluetoothSocket socketToClose) {
         // On a successful close the socket leaves socketsInUse, its address is stamped in
         // closingSockets and a pruning run is posted 2600 ms ahead; if close throws, the socket
         // stays registered, so later attempts wait on it and may force-close it.
         if (socketToClose != null) {
            try {
               socketToClose.close();
               long now = currentTimeMillis();
               socketsInUse.remove(deviceAddress);
               Logger.debug(SOURCE, "ConnectPairedDevicesThread: closeSocket - " + socketToClose + " is closed. socketsInUse: " + socketsInUse.size());
               synchronized (closingSockets) {
                  Logger.debug(SOURCE, "ConnectPairedDevicesThread: Add to closingSockets map: " + deviceAddress);
                  ClassicConnectionCommunicator.this.closingSockets.put(deviceAddress, now);
                  ClassicConnectionCommunicator.this.socketTimeoutHandler.postDelayed(removeClosedSocketsRunnable, socketClosureTimeFrame + 100);
               }
            } catch (IOException e2) {
               Logger.error(SOURCE, "ConnectPairedDevicesThread: close() of connect socket " + socketToClose + " failed" + e2);
            } catch (NullPointerException e) {
               Logger.error(SOURCE, "closeSocket: " + socketToClose + " failed, socket was null");
            }
         }
      }
   }

   /**
    * Owns the connected socket. run() forwards reads to callbackHandler, write() sends on the
    * caller's thread, and cancel() closes the streams, then the socket, recording the close the
    * same way closeSocket does.
    */
   private class ConnectedThread extends Thread {
      private final String deviceAddress;
      private BluetoothSocket socket;
      private InputStream inputStream;
      private OutputStream outputStream;

      ConnectedThread(String deviceAddress, BluetoothSocket socket) {
         Logger.debug(SOURCE, "ConnectedThread: Socket " + socket + " is connected: " + socket.isConnected());
         this.deviceAddress = deviceAddress;
         InputStream tmpIn = null;
         OutputStream tmpOut = null;
         // Get the BluetoothSocket input and output streams
         try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
         } catch (IOException e) {
            // If the streams cannot be obtained they stay null; run() then exits at once and
            // connectionLost follows.
            Logger.error(SOURCE, "ConnectedThread: temp sockets not created", e);
         }
         this.socket = socket;
         inputStream = tmpIn;
         outputStream = tmpOut;
      }

      public void run() {
         Logger.debug(SOURCE, "BEGIN mConnectedThread");
         int bytes;
         InputStream in;

         // The field is reread on each pass, so cancel() nulling the input stream ends the loop
         // after the current read fails.
         while ((in = inputStream) != null) {
            try {
               // A fresh buffer per read is needed because the array goes to the handler in the
               // message and must not be overwritten by the next read; arg1 carries the byte
               // count.
               byte[] buffer = new byte[1024];
               // Read from the InputStream
               bytes = in.read(buffer);
               // A negative count means end of stream.
               if (bytes < 0) {
                  break;
               }

               // Send the obtained bytes to the callback handler
               callbackHandler.obtainMessage(ConnectionEvent.HEADSET_READ.getCode(), bytes, -1, buffer).sendToTarget();
            } catch (IOException e) {
               Logger.debug(SOURCE, "mConnectedThread InputStream failed (disconnected)!, Exception: " + e.getMessage());
               break;
            }
         }
         // However the loop ends (a failed read, the end of the stream, or cancel), the link is gone.
         connectionLost();
      }

      void write(byte[] buffer) {
         // Runs on the caller's thread. HEADSET_WRITE echoes the bytes only after a successful
         // write; a failed write is logged and nothing else happens.
         if (outputStream != null) {
            try {
               outputStream.write(buffer);

               // Share the sent message back to the callback handler
               callbackHandler.obtainMessage(ConnectionEvent.HEADSET_WRITE.getCode(), -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
               Logger.debug(SOURCE, "Exception during write", e);
            }
         }
      }

      void cancel() {
         Logger.debug(SOURCE, "ConnectedThread: cancel()");

         // Closing the input stream first makes a blocked read in run() fail, which ends the loop.
         if (inputStream != null) {
            try {
               inputStream.close();
               inputStream = null;
            } catch (Exception e) {
               Logger.debug(SOURCE, "close() of connect inStream failed", e);
            }
         }

         if (outputStream != null) {
            try {
               outputStream.close();
               outputStream = null;
            } catch (Exception e) {
               Logger.debug(SOURCE, "close() of connect outStream failed", e);
            }
         }

         // The socket leaves socketsInUse and gets a closingSockets stamp only if close succeeds;
         // on failure it stays registered and the field keeps it.
         if (socket != null) {
            try {
               socket.close();
               long now = currentTimeMillis();
               socketsInUse.remove(this.deviceAddress);
               Logger.debug(SOURCE, "ConnectedThread: cancel() -> closed socket " + socket + ", socketsInUse: " + socketsInUse.size());
               synchronized (closingSockets) {
                  Logger.debug(SOURCE, "ConnectedThread: Add to closingSockets map: " + this.deviceAddress);
                  ClassicConnectionCommunicator.this.closingSockets.put(this.deviceAddress, now);
                  ClassicConnectionCommunicator.this.socketTimeoutHandler.postDelayed(removeClosedSocketsRunnable, socketClosureTimeFrame + 100);
               }
               socket = null;
            } catch (IOException e2) {
               Logger.debug(SOURCE, "ConnectedThread: close() of connect socket failed: " + socket, e2);
            }
         }
      }
   }
}
