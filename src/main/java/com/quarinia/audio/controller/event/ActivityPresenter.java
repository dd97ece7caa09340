package com.quarinia.audio.controller.event;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * The process-wide notification center that the screens register their views with. Listeners are
 * keyed by owner, so one instance serves every screen, and a sticky notification is shown once.
 */
public final class ActivityPresenter extends NotificationCenter {
    private static ActivityPresenter instance;
    private Context appContext;

    private ActivityPresenter(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Returns the one shared instance, built on the first call from the application context.
     * Contexts passed on later calls are ignored.
     */
    public static ActivityPresenter getInstance(Context context) {
        if (instance == null) {
            // The current view notifier is cleared while building and restored afterwards, so the
            // long-lived instance is not bound to the screen being built.
            OnViewChangedNotifier current = OnViewChangedNotifier.replaceNotifier(null);
            instance = new ActivityPresenter(context.getApplicationContext());
            OnViewChangedNotifier.replaceNotifier(current);
        }
        return instance;
    }

    /**
     * Same as getInstance: every call returns the shared instance.
     */
    public static ActivityPresenter create(Context context) {
        return getInstance(context);
    }
}
