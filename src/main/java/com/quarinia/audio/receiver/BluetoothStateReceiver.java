package com.quarinia.audio.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarinia.audio.bluetooth.BluetoothStateChangeJobService;

/**
 * Hands each Bluetooth state change at once to the handler that the scheduled job also uses.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the state extra reads as ERROR and is dropped, so the handler only
        // sees real states.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state != BluetoothAdapter.ERROR) {
            BluetoothStateChangeJobService.STATE_CHANGE_HANDLER.onBluetoothStateChanged(context, state);
        }
    }
}
