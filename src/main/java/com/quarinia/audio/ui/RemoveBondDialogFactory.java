/*
 * Builds the yes/no dialog for forgetting the paired headphones. Confirming clears the stored
 * previously paired headphones, records an analytics tap, opens the pairing screen in
 * pair-new-device mode, and then finishes the calling activity unless that activity is the
 * dashboard. The negative button is given a null listener.
 */
package com.quarinia.audio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.quarinia.audio.analytics.HeadphonesAnalytics;
import com.quarinia.audio.controller.DashboardActivity;
import com.quarinia.audio.controller.PairActivity_;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;
import com.quarinia.audio.R;

/**
 * Factory to create remove bond dialog
 */
public class RemoveBondDialogFactory {

    public static DialogWrapper createRemoveBondDialog(final Activity activity) {
        // Strings and the preference reset use the application context, while navigation and
        // finishing use the activity itself.
        final Context context = activity.getApplicationContext();
        return DialogWrapper.createYesNoDialog(activity,
                true,
                context.getString(R.string.pairing_remove_bond_title),
                context.getString(R.string.pairing_remove_bond_message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferenceAccessor.resetPreviouslyPairedHeadphones(context);
                        HeadphonesAnalytics.trackTap("Headphones Pair New Button");
                        // The pairing screen is started before the current activity finishes.
                        PairActivity_.builder(activity).setPairNewDevice(true).start();
                        finishActivity(activity);
                    }
                },
                null);
    }

    /**
     * Does nothing if the activity is already finishing or destroyed, and leaves DashboardActivity
     * running in every case.
     */
    private static void finishActivity(Activity activityToFinish) {
        if (activityToFinish != null && !activityToFinish.isFinishing() && !activityToFinish.isDestroyed()) {
            if (!(activityToFinish instanceof DashboardActivity)) {
                Logger.debug("RemoveBondDialog", "Calling finish on the Activity");
                activityToFinish.finish();
            }
        }
    }
}
