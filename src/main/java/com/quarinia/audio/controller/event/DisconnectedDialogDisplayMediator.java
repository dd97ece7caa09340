/*
 * Holds one lazily created DisconnectedDialogDisplayFacilitator built on the application context.
 */
package com.quarinia.audio.controller.event;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * This UI component listens for display requests and shows the Disconnected dilog as requested.
 */
public final class DisconnectedDialogDisplayMediator extends DisconnectedDialogDisplayFacilitator {
    private static DisconnectedDialogDisplayMediator instance;
    private Context appContext;

    // -----
    // Singleton instance creation methods
    // -----
    private DisconnectedDialogDisplayMediator(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * The current OnViewChangedNotifier is set to null while the instance is constructed and
     * restored afterwards; later calls return the same instance.
     */
    public static DisconnectedDialogDisplayMediator getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier current = OnViewChangedNotifier.replaceNotifier(null);
            instance = new DisconnectedDialogDisplayMediator(context.getApplicationContext());
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(current);
        }
        return instance;
    }

    /**
     * Does nothing, so creating the instance does not subscribe it to the EventBus; that happens
     * when registerActivity adds the first Activity.
     */
    private void initialize() {
    }
}
