/*
 * Shows and dismisses one DisconnectedDialogFragment on behalf of the Activities registered with
 * it. The object subscribes to the EventBus when the first Activity registers and unsubscribes
 * when the last one leaves. A DisconnectedDialogEvent then either dismisses the held dialog or
 * offers it to the registered Activities in turn. The dialogFragment field is the shared state:
 * while it is set no new dialog is shown, and dismissDialog clears it. The dialog's pair listener
 * opens a remove-bond dialog from the owning Activity or, if that one is gone, from any other live
 * one.
 */
package com.quarinia.audio.controller.event;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.view.View;

import com.quarinia.audio.controller.dialog.DisconnectedDialogFragment;
import com.quarinia.audio.event.DisconnectedDialogEvent;
import com.quarinia.audio.ui.RemoveBondDialogFactory;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;
import com.quarinia.audio.analytics.AnalyticsTracker;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.Subscribe;

/**
 * This UI component listens for display requests and shows the Disconnected dilog as requested.
 */
public class DisconnectedDialogDisplayFacilitator {
    private static final String TAG = "DisconnectedDialogDisplayFacilitator";

    /**
     * Keyed by the Activity itself; the map's size decides when this object subscribes to and
     * unsubscribes from the EventBus.
     */
    private final Map<Object, WeakReference<Activity>> activityReferences = new ConcurrentHashMap<>();
    /**
     * Set by createDialogFragment and cleared by dismissDialog; while it is set, show requests are
     * refused.
     */
    private DisconnectedDialogFragment dialogFragment;

    public void registerActivity(Activity activity) {
        Logger.debug(TAG, "registerToListenToEvents - activity: " + activity);
        activityReferences.put(activity, new WeakReference<>(activity));

        // A size of 1 means this was the first Activity, so subscribing happens then.
        // registerSubscriber also skips an object that is already registered.
        if (activityReferences.size() == 1) {
            Logger.debug(TAG, "registerToListenToEvents DisconnectedDialogDisplayMediator");
            EventCoordinator.registerSubscriber(this);
        }
    }

    public void unregisterActivity(Activity activity) {
        Logger.debug(TAG, "unregisterFromListeningToEvents");
        activityReferences.remove(activity);

        // The subscription is dropped only when no Activity remains.
        if (activityReferences.isEmpty()) {
            Logger.debug(TAG, "unregisterFromListeningToEvents DisconnectedDialogDisplayMediator");
            EventCoordinator.unregisterSubscriber(this);
        }
    }

    /**
     * This method is triggered in response to a posted DisconnectedDialogEvent.
     */
    @Subscribe
    public void onDisconnectedDialogEvent(DisconnectedDialogEvent event) {
        Logger.debug(TAG, "onDisconnectedDialogEvent - displayState: " + event.displayState + ", Number of subscribers: " + activityReferences);

        // Any state other than HIDE is handled as a show request.
        if (DisplayState.HIDE == event.displayState) {
            dismissDialog();
        } else {
            // Try each registered Activity until one of them handles the dialog.
            if (!activityReferences.isEmpty()) {
                // ConcurrentHashMap iteration order is unspecified, so the first Activity tried is
                // not tied to registration order. The loop stops at the first Activity that
                // reports true.
                for (WeakReference<Activity> activityRef: activityReferences.values()) {
                    final boolean dialogRequested = showDisconnectedDialog(activityRef);
                    if (dialogRequested) {
                        break;
                    }
                }
            } else {
                Logger.debug(TAG, "onDisconnectedDialogEvent - There are no subscribers. Shouldn't be getting this message.");
            }
        }
    }

    /**
     * Returns false when the Activity is dead or already gone, or while a dialog is held, so the
     * caller moves on to the next Activity.
     */
    public boolean showDisconnectedDialog(WeakReference<Activity> activityRef) {
        Logger.debug(TAG, "showDisconnectedDialog - mDialogFragment: " + dialogFragment);
        boolean dialogShown = false;

        // Only show the dialog if there is not an existing Dialog.
        final Activity activity = activityRef.get();
        if (isActivityAlive(activity) && dialogFragment == null) {

            if (!SharedPreferenceAccessor.isCantConnectScreenDismissed(activity)) {

                Logger.debug(TAG, "showDisconnectedDialog");

                // The tag carries the Activity's class name, for example
                // DisconnectedDialogFragment_MainActivity.
                final String fragTag = "DisconnectedDialogFragment_" + activity.getClass().getSimpleName();

                // This also stores the fragment in dialogFragment, which is what blocks further
                // show requests.
                final DialogFragment dialog = createDialogFragment(activityRef);

                // Show the dialog
                FragmentTransaction fts = activity.getFragmentManager().beginTransaction();
                fts.add(dialog, fragTag);
                fts.commit();

                // The screen hit is sent only when the dialog is actually added.
                AnalyticsTracker.sendScreenHit("No Headphones Found");
            }
            // The request counts as handled even when the preference suppresses the dialog.
            dialogShown = true;
        }

        return dialogShown;
    }

    public void dismissDialog() {
        Logger.debug(TAG, "dismissDisconnectedDialog - mDialogFragment: " + dialogFragment);

        // If the owning activity is already gone, there is nothing to dismiss, but the reference
        // is still dropped so that later show requests are accepted.
        if (dialogFragment != null) {
            if (isActivityAlive(dialogFragment.getActivity())) {
                Logger.debug(TAG, "dismissDisconnectedDialog");
                dialogFragment.dismiss();
            }
            dialogFragment = null;
        }
    }

    /**
     * An Activity counts as alive when it is non-null, not destroyed and not finishing.
     */
    private boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }

    /**
     * Builds the fragment and sets its listeners only if none is held; a held fragment is returned
     * with its original listeners and Activity reference.
     */
    private DialogFragment createDialogFragment(final WeakReference<Activity> activityRef) {
        if (dialogFragment == null) {
            dialogFragment = new DisconnectedDialogFragment();
            dialogFragment.setPairListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = activityRef.get();
                    if (!isActivityAlive(activity)) {
                        // Falls back to any other live registered Activity when the one that
                        // showed the dialog is gone.
                        activity = findAliveActivity();
                    }
                    if (activity != null) {
                        RemoveBondDialogFactory.createRemoveBondDialog(activity);
                    } else {
                        Logger.error(TAG, "Do not have a valid activity to show the RemoveBondDialog from.");

                        // best to clean up the state
                        dismissDialog();
                    }
                }
            });
            dialogFragment.setListener(new DisconnectedDialogFragment.DismissListener() {
                @Override
                public void onDismissed() {
                    Logger.debug(TAG, "onDismiss");
                    // Clearing the reference on dismissal lets the next SHOW event create a new
                    // dialog.
                    dismissDialog();
                }
            });
        }
        return dialogFragment;
    }

    /**
     * Returns the first live Activity in map iteration order, or null when none is live.
     */
    private Activity findAliveActivity() {
        Activity activity = null;

        if (!activityReferences.isEmpty()) {
            for (WeakReference<Activity> activityRef: activityReferences.values()) {
                Activity temp = activityRef.get();
                if (isActivityAlive(temp)) {
                    activity = temp;
                    break;
                }
            }
        }

        return activity;
    }

    /**
     * Posts a non-sticky SHOW event, which reaches this object only while at least one Activity is
     * registered.
     */
    public static void requestShowDialog() {
        EventCoordinator.postEvent(new DisconnectedDialogEvent(DisplayState.SHOW));
    }
}
