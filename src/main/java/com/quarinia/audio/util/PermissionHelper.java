/*
 * Checks runtime permissions for an activity and asks for any that are missing. When coarse
 * location or external storage write access is not granted, a dialog explains why. Dismissing it
 * in any way sends the system request, with code 1 for location and 2 for storage. The check then
 * returns false, so the caller waits for the answer in its permission result callback.
 * createCoarseLocationRejectedDialog builds a dialog for the caller to show after a refusal.
 */
package com.quarinia.audio.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import com.quarinia.audio.R;

public class PermissionHelper {

	private Activity activity;
	public static final String TAG = "PermissionHelper";

	public PermissionHelper(Activity activity) {
		this.activity = activity;
	}

	@TargetApi(android.os.Build.VERSION_CODES.M)
	public boolean checkCoarseLocationPermission() {

		// Below Android M hasCoarseLocationPermission reports true, so no dialog appears there.
		if (!hasCoarseLocationPermission(activity)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			alertDialogBuilder.setTitle(activity.getString(R.string.permissions_coarse_location_title));
			alertDialogBuilder.setMessage(R.string.permissions_coarse_location_message);
			alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
			// The request runs on dismiss rather than on the OK button, so closing the dialog with
			// back or an outside tap also triggers it.
			alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					android.support.v4.app.ActivityCompat.requestPermissions(activity,
							new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
							1);
				}
			});
			alertDialogBuilder.show();
			// False means the permission was missing when checked; the outcome of the request
			// arrives later.
			return false;
		}
		return true;
	}

	private static boolean hasCoarseLocationPermission(final Context context) {
		// Return true: Runtime permission not required on < Android M
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				android.support.v4.content.ContextCompat.
						checkSelfPermission(
								context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returned without being shown; the caller decides when to call show().
	 */
	public AlertDialog createCoarseLocationRejectedDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle(activity.getString(R.string.permissions_coarse_location_reject_title));
		dialogBuilder.setMessage(activity.getString(R.string.permissions_coarse_location_reject_message));
		dialogBuilder.setPositiveButton(android.R.string.ok, null);
		dialogBuilder.setOnDismissListener(null);
		return dialogBuilder.create();
	}

	@TargetApi(android.os.Build.VERSION_CODES.M)
	public boolean ensureExternalStoragePermission() {
		// && short-circuits, so checkSelfPermission, which was added in API 23, is only reached on
		// M or later.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				&& activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// user-friendly explanation of needing access to external storage
			android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(activity);
			alertBuilder.setTitle(activity.getString(R.string.permissions_external_storage_title));
			alertBuilder.setMessage(R.string.permissions_external_storage_message);
			alertBuilder.setPositiveButton(android.R.string.ok, null);
			alertBuilder.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					activity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
							2);
				}
			});
			alertBuilder.show();

			return false;
		}
		return true;
	}
}
