/*
 * Wraps the device's default Bluetooth adapter for the app. The adapter, pair manager and scan
 * controller are created lazily on first use and are dropped by release. ensureBluetoothEnabled
 * either reports enabled at once or shows a non-cancelable dialog, while a short-lived
 * ACTION_STATE_CHANGED receiver forwards the resulting state to the caller's listener. The dialog
 * and receiver fields are shared by the dialog buttons, the receiver and release, and each path
 * clears them when done. Discovery and pairing are delegated, and pairing cancels any running scan
 * first; with no adapter, these calls do nothing and getDevices returns an empty set.
 */
package com.quarinia.audio.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.quarinia.audio.controller.dialog.BluetoothOffDialogFragment;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.analytics.AnalyticsTracker;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;

public class BluetoothManager {
    public interface BluetoothEnableListener {
        void onBluetoothEnabled();

        void onBluetoothDisabled();
    }

    public interface DiscoveryListener {
        void onDiscoveryFinished();

        void onDevicesFound(Set<BluetoothDevice> devices);
    }

    public interface PairingListener {
        void onPairingFailed();

        void onDeviceBonded(BluetoothDevice device);
    }

    /**
     * Set to null by release; the state receiver and unregisterStateReceiver check it before
     * unregistering.
     */
    private Context context;
    /**
     * Cached from getDefaultAdapter; it stays null on a device without Bluetooth, and then every
     * call queries again.
     */
    private BluetoothAdapter adapter;
    private BluetoothPairManager pairManager;
    private ScanController discoverer;
    /**
     * Non-null from when the dialog is created until a button, a STATE_ON broadcast or a replacing
     * dialog dismisses it.
     */
    private BluetoothOffDialogFragment offDialog;
    /**
     * The receiver tied to the current dialog's listener; null once it has unregistered or been
     * unregistered.
     */
    private BroadcastReceiver stateReceiver;

    public BluetoothManager(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean isBluetoothAvailable() {
        return getAdapter() != null;
    }

    public boolean isBluetoothEnabled() {
        return getAdapter() != null && getAdapter().isEnabled();
    }

    /**
     * Turn on BT adapter
     *
     * @param activity Current Activity
     * @param listener BT state change listener.
     */
    public void ensureBluetoothEnabled(Activity activity, BluetoothEnableListener listener) {
        // When Bluetooth is off the listener is not called here; it is called later by the
        // dialog's close button or by the state receiver.
        if (!isBluetoothEnabled()) {
            showBluetoothDisabledDialog(activity, listener);
        } else {
            if (listener != null) {
                listener.onBluetoothEnabled();
            }
        }
    }

    /**
     * Turn on BT adapter
     *
     * @param activityReference Activity that maintains a weak reference
     * @param listener          BT state change listener.
     */
    public void turnOnBluetooth(WeakReference<Activity> activityReference, BluetoothEnableListener listener) {
        // Only a weak reference to the Activity is held; if it has been collected, the request is
        // logged and the listener is never called.
        Activity currentActivity = activityReference.get();

        if (currentActivity != null) {
            ensureBluetoothEnabled(currentActivity, listener);
        } else {
            Logger.error("BluetoothManager", "turnOnBluetooth: Activity reference has been lost, unable to turn on bluetooth.");
        }
    }

    /**
     * Start Bluetooth device discovery (actively scanning for nearby devices)
     *
     * @param singleResult If we are only interested in the first result
     * @param listener     Listener that will receive direct notification of the scan state
     */
    public void startDiscovery(boolean singleResult, DiscoveryListener listener) {
        if (getAdapter() != null) {
            // Without an adapter there is no discoverer, so the listener is never called.
            getDiscoverer().startScan(singleResult, listener);
        }
    }

    /**
     * Stop Bluetooth device discovery (actively scanning for nearby devices)
     */
    public void stopDiscovery() {
        if (getAdapter() != null) {
            getDiscoverer().cancelScan();
        }
    }

    /**
     * Pair a device with the current Bluetooth adapter/Android's Bluetooth subsystem
     *
     * @param device   The device to pair with
     * @param listener [optional] a listener that will receive notice when the pairing starts and devices
     *                 are complete
     */
    public void pairDevice(BluetoothDevice device, PairingListener listener) {
        if (getPairManager() != null) {
            // getDiscoverer cannot return null here, because a pair manager exists only after a
            // non-null adapter has been cached.
            getDiscoverer().cancelScan();
            getPairManager().pairDevice(device, listener);
        }
    }

    private void showBluetoothDisabledDialog(final Activity activity, final BluetoothEnableListener listener) {
        // While a dialog is visible the call is ignored, and this call's listener is never used.
        if (offDialog == null || !offDialog.isVisible()) {
            // initialize the offDialog (unless one is already showing)
            if (offDialog != null) {
                // A dialog that is not visible is dismissed and its receiver unregistered, so only
                // one dialog and one receiver with one listener are live at a time.
                offDialog.dismiss();
                unregisterStateReceiver();
            }
            offDialog = new BluetoothOffDialogFragment();
            // Back and outside touches cannot dismiss it, so the user must pick one of the two
            // buttons.
            offDialog.setCancelable(false);
            offDialog.setTurnOnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (offDialog != null) {
                        if (getAdapter() != null) {
                            // enable only starts turning the adapter on; the listener learns the
                            // outcome from the state receiver, which stays registered after this
                            // click.
                            getAdapter().enable();
                        }
                        offDialog.dismiss();
                        offDialog = null;
                        Logger.debug("BluetoothManager", "Bluetooth Off Dialog -- Turn BT ON clicked");
                    } else {
                        Logger.warn("BluetoothManager", "Bluetooth Off Dialog -- Turn BT ON clicked - but dialog fragment is NULL");
                    }
                }
            });

            offDialog.setCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (offDialog != null) {
                        offDialog.dismiss();
                        offDialog = null;
                        // Cancel reports disabled directly, so the receiver is removed first to
                        // avoid a second notification.
                        unregisterStateReceiver();
                        if (listener != null) {
                            listener.onBluetoothDisabled();
                        }
                        Logger.debug("BluetoothManager", "Bluetooth Off Dialog Cancel clicked");
                    } else {
                        Logger.warn("BluetoothManager", "Bluetooth Off Dialog Cancel clicked - but dialog fragment is NULL");
                    }

                }
            });

            // A new receiver is registered each time a dialog is shown; it unregisters itself on
            // ON, OFF or TURNING_OFF, and cancel, a replacing dialog or release unregister it too.
            stateReceiver = createStateReceiver(listener);
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            offDialog.show(activity.getFragmentManager(), "BluetoothManager_BluetoothDisabledDialog");
            // Recorded each time a new dialog is shown.
            AnalyticsTracker.sendScreenHit("No Bluetooth");
        }
    }

    public boolean isBonded(BluetoothDevice device) {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public Set<BluetoothDevice> getDevices() {
        Set<BluetoothDevice> devices;
        if (getPairManager() != null) {
            // Bonded devices come from the pair manager; with no adapter, there is none, and an
            // empty immutable set is returned.
            devices = getPairManager().getCompatibleBondedDevices();
        } else {
            devices = Collections.emptySet();
        }
        return devices;
    }

    private BroadcastReceiver createStateReceiver(final BluetoothEnableListener listener) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra gives -1, which matches no case and leaves the receiver
                    // registered.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    handleBluetoothState(state);
                }
            }

            private void handleBluetoothState(int state) {
                boolean unregister = false;
                boolean hideDialog = false;
                // STATE_TURNING_ON waits for STATE_ON. Only STATE_ON hides the dialog; STATE_OFF
                // and STATE_TURNING_OFF both report disabled, but the receiver unregisters after
                // the first of them, so the listener hears only one.
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        Logger.info("BluetoothManager", "Notifying EnablingBluetoothListener - bluetooth enabled");
                        if (listener != null) {
                            listener.onBluetoothEnabled();
                        }
                        unregister = true;
                        hideDialog = true;
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Logger.info("BluetoothManager", "Notifying EnablingBluetoothListener - bluetooth not enabled");
                        if (listener != null) {
                            listener.onBluetoothDisabled();
                        }
                        unregister = true;
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Logger.info("BluetoothManager", "Notifying EnablingBluetoothListener - bluetooth not enabled");
                        if (listener != null) {
                            listener.onBluetoothDisabled();
                        }
                        unregister = true;
                        break;
                }

                if (unregister) {
                    Logger.info("BluetoothManager", "Unregistering the short-lived BluetoothStateReceiver");
                    // context is the manager's field, which release sets to null; release has then
                    // unregistered the receiver already.
                    if (context != null) {
                        context.unregisterReceiver(this);
                    }
                    // The field is cleared only if it still refers to this receiver, so a newer
                    // receiver registered for a later dialog is not lost.
                    if (stateReceiver == this) {
                        stateReceiver = null;
                    }
                }

                if (hideDialog) {
                    Logger.info("BluetoothManager", "mBluetoothOffDialogFragment is null: " + (offDialog != null ? "false" : "true"));
                    if (offDialog != null) {
                        // The dialog is dismissed only while it is attached to an Activity. If
                        // dismiss throws IllegalStateException, offDialog stays set.
                        if (offDialog.getActivity() != null) {
                            Logger.info("BluetoothManager", "hiding BT off dialog");

                            try {
                                offDialog.dismiss();
                                offDialog = null;
                            } catch (IllegalStateException e) {
                                Logger.debug("BluetoothManager", "State change handled");
                            }
                        }
                    }
                }
            }
        };
    }

    private void unregisterStateReceiver() {
        // context is checked because release nulls it; the field is cleared either way.
        if (stateReceiver != null && context != null) {
            context.unregisterReceiver(stateReceiver);
        }
        stateReceiver = null;
    }

    private BluetoothAdapter getAdapter() {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        return adapter;
    }

    private BluetoothPairManager getPairManager() {
        if (pairManager == null && getAdapter() != null) {
            // The pair manager is created only once an adapter exists, and it is given the
            // manager's context.
            pairManager = new BluetoothPairManager(context, getAdapter());
        }
        return pairManager;
    }

    private ScanController getDiscoverer() {
        if (discoverer == null && getAdapter() != null) {
            // Like the pair manager, the scan controller is created only once an adapter exists.
            discoverer = new DiscoveryController(context, getAdapter());
        }
        return discoverer;
    }

    public void release() {
        // The receiver must be unregistered before context is cleared, since unregistering needs
        // the context.
        unregisterStateReceiver();
        context = null;
        adapter = null;
        if (pairManager != null) {
            pairManager.release();
            pairManager = null;
        }
        if (discoverer != null) {
            discoverer.reset();
            discoverer = null;
        }
    }
}
