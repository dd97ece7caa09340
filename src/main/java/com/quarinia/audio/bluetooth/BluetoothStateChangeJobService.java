/*
 * Job that compares the Bluetooth adapter's current state with the last state stored in shared
 * preferences. On a change it hands the new state to the shared StateChangeHandler. The handler
 * clears the battery notification and alarm loop on STATE_OFF and records every state it receives.
 * All work is done synchronously inside onStartJob.
 */
package com.quarinia.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.quarinia.audio.battery.BatteryCheckManager;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;

public final class BluetoothStateChangeJobService extends JobService {
    private static final String TAG = "BluetoothStateChangeJobService";
    /**
     * A single public instance, since the constructor is private, so other code can feed state
     * changes through the same path and keep the stored last state current.
     */
    public static final StateChangeHandler STATE_CHANGE_HANDLER = new StateChangeHandler();

    @Override
    public boolean onStartJob(JobParameters jobRequest) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            Integer lastBluetoothState = SharedPreferenceAccessor.getBtStateChangeLastState(getApplicationContext());

            // A state equal to the stored one is only logged, so the handler runs once per
            // distinct state.
            if (lastBluetoothState != bluetoothAdapter.getState()) {
                STATE_CHANGE_HANDLER.onBluetoothStateChanged(getApplicationContext(), bluetoothAdapter.getState());
            } else {
                Logger.info(STATE_CHANGE_HANDLER.getTag(),
                        "onStartJob. BT State of "
                                + bluetoothAdapter.getState()
                                + " is same as last check. STATE_ON = 12 STATE_OFF = 10");
            }
        }

        // Returning false tells the job service that no work is still running for this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        Logger.debug(STATE_CHANGE_HANDLER.getTag(), "BluetoothStateChangeJobService - onStopJob");
        // False asks for no rescheduling when the job is stopped.
        return false;
    }

    public static final class StateChangeHandler {

        private StateChangeHandler() {
        }

        public final String getTag() {
            return TAG;
        }

        /**
         * Called by this job only when the state differs from the stored one.
         */
        public void onBluetoothStateChanged(Context context, int state) {
            Logger.info(getTag(), "onStartJob - state: " + state + " (STATE_OFF = " + BluetoothAdapter.STATE_OFF + ", STATE_ON=" + BluetoothAdapter.STATE_ON + ")");
            if (state == BluetoothAdapter.STATE_OFF) {
                Logger.info(getTag(), "onStartJob - STATE_OFF");

                // Bluetooth is off: remove the battery notification and stop the battery alarm loop
                BatteryCheckManager batteryCheckManager = new BatteryCheckManager(context);
                batteryCheckManager.removeBatteryNotificationAndStopBatteryAlarmLoop(null, null);
            }
            // The state is stored for every value, not only STATE_OFF, so the next job compares
            // against the latest state.
            SharedPreferenceAccessor.setBtStateChangeLastState(context, state);
        }
    }
}
