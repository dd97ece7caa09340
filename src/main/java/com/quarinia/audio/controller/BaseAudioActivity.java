/*
 * Ties the lifecycle of each subclassing activity to one HeadsetServiceManager instance. onCreate
 * initializes that service with a HeadsetEQListener and builds a ConnectionHandler over it.
 * onPostResume registers the connection watcher and the tracker, resumes and binds the service,
 * and, if the application had been in the background, makes sure Bluetooth is on and reconnects
 * the headset. onPause undoes the registrations and starts the application's background timer.
 * onDestroy releases the service, the Bluetooth helper if it was created, and the tracker.
 */
package com.quarinia.audio.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.quarinia.audio.UECustomApplicationBase;
import com.quarinia.audio.bluetooth.BluetoothManager;
import com.quarinia.audio.connection.ConnectionHandler;
import com.quarinia.audio.content.preset.PresetManager;
import com.quarinia.audio.controller.event.DeviceConnectionBroadcastHandler;
import com.quarinia.audio.controller.event.NotificationCenter;
import com.quarinia.audio.controller.presets.HeadsetEQListener;
import com.quarinia.audio.service.HeadsetServiceManager;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseAudioActivity extends AppCompatActivity
{
  protected NotificationCenter connectionWatcher;
  /**
   * Created with the instance, so it is non-null in every lifecycle callback; onCreate initializes
   * it before the tracker and the resume steps use it.
   */
  protected HeadsetServiceManager headsetService = new HeadsetServiceManager();
  /**
   * Read once in onCreate, so a subclass must change it before super.onCreate runs, for example in
   * a field initializer; when true, the activity stores the controlling flag in preferences.
   */
  protected boolean headsetServiceRequested = false;
  /**
   * Passed to the HeadsetEQListener in onCreate, so it must hold its final value before
   * super.onCreate runs.
   */
  protected PresetManager presetRepository;
  private ConnectionHandler lifecycleTracker;
  /**
   * Created on first use by getBluetoothHelper and otherwise left null, which is why onDestroy
   * checks it before calling release.
   */
  private BluetoothManager bluetoothHelper;

  protected void attachBaseContext(Context context)
  {
    // Wraps the base context with Calligraphy, so views inflated by this activity go through its
    // font handling.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
  }

  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    // Both branches attach a new HeadsetEQListener; only this one writes the controlling flag and
    // passes true to the service.
    if (this.headsetServiceRequested)
    {
      Logger.debug(getClass().getSimpleName(), "initHeadsetService - true");
      SharedPreferenceAccessor.setControllingHeadsetService(getApplicationContext(), true);
      initHeadsetService(true, new HeadsetEQListener(this, this.presetRepository));
    }
    else
    {
      Logger.debug(getClass().getSimpleName(), "initHeadsetService - false");
      initHeadsetService(new HeadsetEQListener(this, this.presetRepository));
    }
    // Built after the service is initialized, because the handler is given that same service
    // instance.
    this.lifecycleTracker = new ConnectionHandler(this, this.headsetService);
    Logger.debug(this, "onCreate - markApplicationAsNotInBackground");
    markAppNotInBackground();
  }

  public abstract View getSnackbarView();

  protected BluetoothManager getBluetoothHelper()
  {
    if (this.bluetoothHelper == null)
      this.bluetoothHelper = new BluetoothManager(this);
    return this.bluetoothHelper;
  }

  protected void initHeadsetService(HeadsetEQListener listener)
  {
    initHeadsetService(false, listener);
  }

  /**
   * Initializes the shared service with this activity and the flag, then sets the listener as its
   * controller; the one-argument overload passes false.
   */
  protected void initHeadsetService(boolean requested, HeadsetEQListener listener)
  {
    Logger.debug(this, "initHeadsetService");
    this.headsetService.initialize(this, requested);
    this.headsetService.setController(listener);
  }

  private void markAppNotInBackground()
  {
    Logger.debug(this, "markApplicationAsNotInBackground");
    ((UECustomApplicationBase)getApplication()).stopBackgroundTimer();
  }

  protected void onPostResume()
  {
    super.onPostResume();
    View snackbarView = getSnackbarView();
    Logger.debug(this, "onPostResume - snackbarView: " + snackbarView);
    // onPause mirrors these registrations, unregistering the watcher and the tracker before it
    // pauses the service.
    this.connectionWatcher.registerView(this, snackbarView);
    this.lifecycleTracker.register(this);
    // A device that is still connected is reported to the tracker right away.
    if (this.headsetService.getConnectedDevice() != null)
      this.lifecycleTracker.markConnectionIdentified();
    this.headsetService.resume();
    this.headsetService.bindHeadsetService();
    UECustomApplicationBase application = (UECustomApplicationBase)getApplication();
    // The flag is read before stopBackgroundTimer runs, so the branch below uses its value at
    // resume: true leads to the Bluetooth check and a reconnect, false skips both.
    boolean wasInBackground = application.isInBackground();
    application.stopBackgroundTimer();
    if (wasInBackground)
    {
      Logger.debug(this, "onResume - Was in background, so call refreshUserPresetData (Not forced)");
      refreshUserPresetData();
    }
    else
    {
      Logger.debug(this, "onResume - Was not in background, so will not call refresh user preset data.");
    }
  }

  /**
   * Loads no presets itself: if Bluetooth is off it asks the helper to enable it and reconnects
   * only when that succeeds; if the user leaves Bluetooth off, only a log line is written.
   */
  private void refreshUserPresetData()
  {
    if (!getBluetoothHelper().isBluetoothEnabled())
      getBluetoothHelper().ensureBluetoothEnabled(this, new BluetoothManager.BluetoothEnableListener()
      {
        @Override
        public void onBluetoothEnabled()
        {
          BaseAudioActivity.this.reconnectHeadset();
        }

        @Override
        public void onBluetoothDisabled()
        {
          Logger.info(getClass().getSimpleName(), "onBluetoothNotEnabled (onResume): Bluetooth was not enabled.");
        }
      });
    else
      reconnectHeadset();
  }

  protected void broadcastHeadsetConnecting()
  {
    Logger.debug(this, "broadcastHeadsetConnecting");
    DeviceConnectionBroadcastHandler.broadcastConnecting();
  }

  protected void showDisconnectMessage()
  {
    Logger.debug(this, "showDisconnectMessage");
    // Shows nothing directly; it only broadcasts the disconnected state through
    // DeviceConnectionBroadcastHandler.
    DeviceConnectionBroadcastHandler.broadcastDisconnected();
  }

  protected void dismissDisconnectedDialog()
  {
    this.lifecycleTracker.dismissDisconnectedDialog();
  }

  /**
   * Reconnects only when the service is present and no device is connected; a null service or an
   * already connected device both go to the logging branch.
   */
  private void reconnectHeadset()
  {
    if ((this.headsetService.getService() != null) && (this.headsetService.getConnectedDevice() == null))
    {
      // The connecting state is broadcast before reconnect is called.
      broadcastHeadsetConnecting();
      this.headsetService.reconnect();
    }
    else
    {
      Logger.debug(this, "reconnectHeadset - device is already connected so won't try to reconnect");
    }
  }

  protected void onPause()
  {
    Logger.debug(this, "onPause");
    this.connectionWatcher.unregister(this);
    this.lifecycleTracker.unregister();
    this.headsetService.pause();
    ((UECustomApplicationBase)getApplication()).startBackgroundTimer(this.headsetService.getService());
    super.onPause();
  }

  protected void onDestroy()
  {
    Logger.debug(this, "onDestroy");
    this.headsetService.onActivityDestroy(this);
    if (this.bluetoothHelper != null)
      this.bluetoothHelper.release();
    if (this.lifecycleTracker != null)
      this.lifecycleTracker.destroy();
    super.onDestroy();
  }
}
