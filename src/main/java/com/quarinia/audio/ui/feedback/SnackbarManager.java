/*
 * Shows a long-duration snackbar on a given view, with colors from resources, optionally after a
 * delay. show and showDelayed first check a view-tag flag through canDisplay. They then post the
 * work through a Handler created in the constructor, so even a zero delay runs later rather than
 * inside the call.
 */
package com.quarinia.audio.ui.feedback;

import android.content.Context;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

public class SnackbarManager {

    private Handler handler;

    public SnackbarManager() {
        // The no-argument Handler attaches to the looper of the constructing thread, so this
        // object must be created on a thread that has one.
        handler = new Handler();
    }

    public void show(View view, String message) {
        showDelayed(view, message, 0);
    }

    public void showDelayed(View view, String message, long delayMs) {
        if (view == null || !canDisplay(view)) {
            Logger.info("SnackbarManager", "showSnackbar - the snackbar view parent is null or is not granting display permissions. Not displaying Snackbar");
            return;
        }

        Context context = view.getContext().getApplicationContext();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The view is captured and may no longer be attached when the delay elapses.
                Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.gray_primary));
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(context, R.color.ue_white));
                snackbar.show();
            }
        }, delayMs);
    }

    /**
     * A Boolean tag on the view acts as a switch: false suppresses display, while no tag or a tag
     * of another type allows it.
     */
    private boolean canDisplay(View view) {
        if (view == null) {
            return false;
        } else if (view.getTag() == null || !(view.getTag() instanceof Boolean)) {
            return true;
        } else return (boolean) view.getTag();
    }
}
