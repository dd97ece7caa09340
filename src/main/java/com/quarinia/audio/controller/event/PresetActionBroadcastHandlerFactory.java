/*
 * Keeps one lazily created, process-wide handler tied to the application context. The first
 * getInstance call creates it, and every later call returns that same object.
 */
package com.quarinia.audio.controller.event;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Process-wide preset action handler; handlers are keyed by owner, so one instance serves all.
 */
public final class PresetActionBroadcastHandlerFactory extends PresetActionBroadcastHandler {
    private static PresetActionBroadcastHandlerFactory instance;
    private Context appContext;

    private PresetActionBroadcastHandlerFactory(Context appContext) {
        this.appContext = appContext;
    }

    public static PresetActionBroadcastHandlerFactory getInstance(Context context) {
        if (instance == null) {
            // Clears the current view-change notifier while constructing, so the shared instance
            // is not registered with whichever screen is being built, then puts that notifier
            // back.
            OnViewChangedNotifier current = OnViewChangedNotifier.replaceNotifier(null);
            instance = new PresetActionBroadcastHandlerFactory(context.getApplicationContext());
            OnViewChangedNotifier.replaceNotifier(current);
        }
        return instance;
    }
}
