/*
 * Launch screen that decides where the app starts and then closes itself. onCreate logs device
 * details, builds a BluetoothManager and picks one exit. It shows an alert when Bluetooth is
 * unavailable. It opens the dashboard when stored preferences say the welcome screen was skipped
 * or headphones were paired before. When Bluetooth is on it calls checkPairedDevices, and
 * otherwise it opens the welcome screen. Both navigation paths go through runAction, which starts
 * the target and finishes this activity, so a subclass can change how that happens by overriding
 * runAction.
 */
package com.quarinia.audio;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.j256.ormlite.dao.Dao;
import com.quarinia.audio.bluetooth.BluetoothManager;
import com.quarinia.audio.controller.DashboardActivity_;
import com.quarinia.audio.controller.WelcomeActivity_;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.util.DeviceInfoLogger;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;
import com.quarinia.audio.analytics.AnalyticsTracker;
import com.quarinia.audio.R;

import java.util.Set;

public class EntryActivityBase
		extends AppCompatActivity {

	private BluetoothManager bluetoothManager;

	Dao<UserPreset, Long> userPresetDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		new DeviceInfoLogger(this).logDeviceInfo();

		bluetoothManager = new BluetoothManager(this);

		if (!bluetoothManager.isBluetoothAvailable()) {
			showBluetoothUnsupported();
		} else {
			if (SharedPreferenceAccessor.isSkippedWelcomeScreen(getApplicationContext()) ||
					SharedPreferenceAccessor.wasPreviouslyPairedHeadphones(getApplicationContext())) {
				openDashboard();
			} else if (bluetoothManager.isBluetoothEnabled()) {
				checkPairedDevices();
			} else {
				openWelcome();
			}
		}
	}

	/**
	 * Any bonded device at all, not only headphones, is enough to send the user to the dashboard;
	 * an empty set leads to the welcome screen.
	 */
	void checkPairedDevices() {
		Set<BluetoothDevice> pairedBluetoothDevices = bluetoothManager.getDevices();

		Logger.info("EntryActivity", "Bluetooth on. Paired Devices: " + pairedBluetoothDevices.size());
		for (BluetoothDevice device : pairedBluetoothDevices) {
			Logger.info("EntryActivity", " -> " + device.getName());
		}

		if (pairedBluetoothDevices.isEmpty()) {
			openWelcome();
		} else {
			openDashboard();
		}
	}

	private void showBluetoothUnsupported() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.bluetooth_not_supported)
				.setTitle(R.string.app_name);
		// No other screen is started on this path, so the OK button is the only way forward and it
		// closes the activity.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

		AnalyticsTracker.sendScreenHit("Bluetooth Unsupported");
	}

	void openWelcome() {
		runAction(WelcomeActivity_.intentBuilder(this));
	}

	void openDashboard() {
		runAction(DashboardActivity_.builder(this).setCalledFromStartup(true));
	}

	void runAction(org.androidannotations.api.builder.ActivityIntentBuilder<?> action) {
		action.start();
		// The result is marked cancelled and the activity is finished right after starting the
		// target, so pressing back from that screen does not return here.
		setResult(RESULT_CANCELED);
		finish();
	}
}
