/*
 * Hosts the dashboard, a toolbar with a navigation drawer and a presets fragment driven by a
 * DeviceConnectionPresenter. onCreate registers music receivers, a Bluetooth state receiver and a
 * local broadcast receiver, starts the music service manager, installs the HTTP cache, starts a
 * headset connection unless already connected, and schedules a recurring Bluetooth job; onDestroy
 * undoes the receiver registrations. A connection first makes sure Bluetooth is on, then asks
 * HeadsetService to connect to a compatible device when any device is paired. A presets setup
 * requested while the activity is not post-resumed waits until onPostResume.
 */
package com.quarinia.audio.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.quarinia.audio.HttpCacheInstaller;
import com.quarinia.audio.bluetooth.BluetoothManager;
import com.quarinia.audio.bluetooth.BluetoothStateChangeJobService;
import com.quarinia.audio.content.DrawerMenuItem;
import com.quarinia.audio.controller.connection.DeviceConnectionPresenter;
import com.quarinia.audio.controller.event.DeviceConnectionBroadcastHandler;
import com.quarinia.audio.receiver.BackgroundBroadcastReceiver;
import com.quarinia.audio.receiver.BluetoothStateReceiver;
import com.quarinia.audio.receiver.ContextBase;
import com.quarinia.audio.service.MusicServiceManager;
import com.quarinia.audio.ui.ErrorBarView;
import com.quarinia.audio.util.DeviceInfoLogger;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.NavigationDrawerFactory;
import com.quarinia.audio.analytics.AnalyticsTracker;
import com.quarinia.audio.R;

import java.util.Set;

/**
 * Audio controller class for the Dashboard.
 */
public class DashboardActivity extends BaseAudioActivity {
    Toolbar toolbar;
    CoordinatorLayout coordinatorLayout;
    ErrorBarView connectionStateView;
    ContextBase receiverRegistry;
    DeviceConnectionBroadcastHandler deviceConnectionManager;
    boolean calledFromStartup = false;
    boolean calledFromNotification = false;
    boolean alreadyConnected = false;
    private PresetsFragment presetsFragment;
    private DeviceConnectionPresenter deviceConnectionPresenter;
    private com.mikepenz.materialdrawer.Drawer drawer;
    private MusicServiceManager musicPlayerRegistry = new MusicServiceManager();
    /**
     * True only between onPostResume and onPause, and reset in onCreate; loadPendingPresets runs
     * only in that window.
     */
    private boolean isPostResumed = false;
    /**
     * Marks a presets fragment setup that is waiting for the post-resumed window.
     */
    private boolean hasPendingPresetsLoad = false;
    private BluetoothStateReceiver bluetoothStateReceiver = new BluetoothStateReceiver();
    private BackgroundBroadcastReceiver appBroadcastReceiver = new BackgroundBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it is already true while the base class's onCreate runs.
        headsetServiceRequested = true;
        super.onCreate(savedInstanceState);
        Logger.info("DashboardActivity", "onCreate - savedInstanceState: " + savedInstanceState);

        if (calledFromNotification) {
            new DeviceInfoLogger(this).logDeviceInfo();
        }

        // Reset so that a pending presets load cannot run before this instance reaches
        // onPostResume.
        isPostResumed = false;
        receiverRegistry.registerMusicReceivers();
        musicPlayerRegistry.initialize(this, true);
        HttpCacheInstaller.installCache(this);

        // The connection attempt is skipped when alreadyConnected is set; receivers and the job
        // are registered either way.
        if (!alreadyConnected) {
            startHeadsetConnection();
        }
        registerReceivers();
        scheduleBTStateChangeJobService();
    }

    private void registerReceivers() {
        // The Bluetooth receiver listens for adapter state changes on the application context,
        // while the app's own actions go through LocalBroadcastManager, so only in-process
        // broadcasts reach appBroadcastReceiver.
        getApplicationContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quarinia.audio.app_detected_device");
        filter.addAction("com.quarinia.audio.notification_setting_change");
        android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(appBroadcastReceiver, filter);
    }

    // Schedules a job that reacts to Bluetooth state changes.
    private void scheduleBTStateChangeJobService() {
        try {
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new com.firebase.jobdispatcher.GooglePlayDriver(getApplicationContext()));
            // A recurring job with an execution window of 15 to 30 seconds; setReplaceCurrent
            // makes a new schedule under the same tag replace the old one, so each onCreate does
            // not add another job, and mustSchedule throws the exception caught below when
            // scheduling fails.
            dispatcher.mustSchedule(dispatcher.newJobBuilder().setService(BluetoothStateChangeJobService.class)
                    .setTag("bluetooth-state-change")
                    .setRecurring(true)
                    .setLifetime(2)
                    .setTrigger(com.firebase.jobdispatcher.Trigger.executionWindow(15, 30))
                    .setReplaceCurrent(true)
                    .build());
        } catch (FirebaseJobDispatcher.ScheduleFailedException exception) {
            Logger.error("DashboardActivity", "scheduleBTStateChangeJobService - Could not schedule the job.", exception);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and released in onPause, so connection errors show in
        // connectionStateView only while resumed.
        connectionWatcher.registerErrorListener(this, connectionStateView);
    }

    @Override
    protected void onPostResume() {
        Logger.debug("DashboardActivity", "onPostResume");
        // Set before loadPendingPresets, which checks it.
        isPostResumed = true;
        loadPendingPresets();
        super.onPostResume();
    }

    void initViews() {
        Logger.debug("DashboardActivity", "initViews");
        initToolbar();
        initPresetsFragment();
        AnalyticsTracker.sendScreenHit("EQ");
    }

    private void initPresetsFragment() {
        // After recreation the fragment manager may already hold a fragment in the container; it
        // is reused and given the current toolbar and headsetService, otherwise a new one is
        // created with them and committed.
        presetsFragment = (PresetsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_framelayout);
        Logger.debug("DashboardActivity", "initPresetsFragment - found PresetsFragment: " + presetsFragment);
        if (presetsFragment == null) {
            presetsFragment = PresetsFragment.newInstance(toolbar, headsetService);
            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_framelayout, presetsFragment);
            transaction.commit();
        } else {
            presetsFragment.setToolbar(toolbar);
            presetsFragment.setDeviceManager(headsetService);
        }

        // Runs on both paths, so the presenter always points at the fragment found or created
        // here.
        initDeviceConnectionPresenter(presetsFragment);
    }

    private void initDeviceConnectionPresenter(PresetsFragment presetsFragment) {
        Logger.debug("DashboardActivity", "initDeviceConnectionPresenter - deviceConnectionPresenter: " + deviceConnectionPresenter);
        // The presenter is built once per activity instance with the service, music manager,
        // broadcast handler and AudioManager; later calls only attach the current fragment.
        if (deviceConnectionPresenter == null) {
            AudioManager volumeManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            deviceConnectionPresenter = new DeviceConnectionPresenter(presetsFragment, headsetService, musicPlayerRegistry, deviceConnectionManager, volumeManager);
        } else {
            deviceConnectionPresenter.attachView(presetsFragment);
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The drawer is built on this toolbar and given the dashboard entry's index.
        drawer = NavigationDrawerFactory.create(this, toolbar, DrawerMenuItem.DASHBOARD.getIndex());
    }

    @Override
    protected void onPause() {
        // Cleared first, so a presets load requested after this point waits for the next
        // onPostResume.
        isPostResumed = false;
        connectionWatcher.unregister(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.debug("DashboardActivity", "onStop");
        // The drawer is closed when the activity stops, so it is not left open when the activity
        // returns.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        }
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug("DashboardActivity", "onCreateOptionsMenu");
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    private void startHeadsetConnection() {
        Logger.debug("DashboardActivity", "startHeadsetConnection");
        if (!getBluetoothHelper().isBluetoothEnabled()) {
            // If Bluetooth is off, the user is asked to enable it; the callback may arrive after
            // the activity is finishing or destroyed, and then no connection is started.
            getBluetoothHelper().ensureBluetoothEnabled(this, new BluetoothManager.BluetoothEnableListener() {
                @Override
                public void onBluetoothEnabled() {
                    if (!isDestroyed() && !isFinishing()) {
                        connectToHeadset();
                    }
                }

                @Override
                public void onBluetoothDisabled() {
                    // Refusing to enable Bluetooth only logs, and no connection is attempted.
                    Logger.warn("DashboardActivity", "onBluetoothNotEnabled: Bluetooth was not enabled.");
                }
            });
        } else {
            connectToHeadset();
        }
    }

    private void connectToHeadset() {
        // An existing connection ends the method before any connecting broadcast or device lookup.
        if (headsetService.getConnectedDevice() != null) {
            Logger.debug("DashboardActivity", "connectToHeadset - Already connected");
            return;
        }

        Logger.info("DashboardActivity", "connectToHeadset");
        // Connecting is broadcast before the paired devices are checked, including when the check
        // ends in the disconnect message.
        broadcastHeadsetConnecting();

        Set<BluetoothDevice> pairedHeadphones = getBluetoothHelper().getDevices();
        Logger.debug("DashboardActivity", "pairedHeadphones count = " + pairedHeadphones.size());
        AnalyticsTracker.setPairedHeadsetCount(pairedHeadphones.size());
        for (BluetoothDevice device : pairedHeadphones) {
            Logger.debug("DashboardActivity", "pairedHeadphones device: " + device.getName() + " address: " + device.getAddress());
        }

        // Any paired device, of any kind, is enough to call connectCompatible; with none, the
        // disconnect message is shown instead.
        if (!pairedHeadphones.isEmpty()) {
            headsetService.connectCompatible();
        } else {
            showDisconnectMessage();
        }
    }

    private void loadPendingPresets() {
        if (isPostResumed && hasPendingPresetsLoad) {
            // Cleared before initPresetsFragment, so each pending load runs once.
            hasPendingPresetsLoad = false;
            initPresetsFragment();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Logger.debug("DashboardActivity", "onPostCreate");
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("DashboardActivity", "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded by hand, so the presets fragment sees every request code this
        // activity receives.
        if (presetsFragment != null) {
            presetsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is closed.
        if (drawer != null && drawer.isDrawerOpen()) {
            Logger.debug("DashboardActivity", "onBackPressed - closing drawer");
            drawer.closeDrawer();
        } else {
            Logger.debug("DashboardActivity", "onBackPressed - isFinishing: " + isFinishing());
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug("DashboardActivity", "onDestroy");
        // Music receivers are only unregistered when the activity is finishing, not when it is
        // destroyed to be recreated; musicPlayerRegistry.destroy gets the same flag.
        if (isFinishing()) {
            Logger.info("DashboardActivity", "onDestroy - unregisterMusicReceivers");
            receiverRegistry.unregisterMusicReceivers();
        }
        musicPlayerRegistry.destroy(isFinishing());
        // Registered again by the next onCreate.
        getApplicationContext().unregisterReceiver(bluetoothStateReceiver);
        android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(appBroadcastReceiver);
        if (drawer != null) {
            // The click listener is cleared before the drawer reference is dropped.
            drawer.setOnDrawerItemClickListener(null);
            drawer = null;
        }
        super.onDestroy();
    }

    @Override
    public View getSnackbarView() {
        return coordinatorLayout;
    }
}
