/*
 * Holds one lazily created DeviceConnectionBroadcastHandler that is built on the application
 * context and registered on the EventBus when it is created.
 */
package com.quarinia.audio.controller.event;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DeviceConnectionMediator extends DeviceConnectionBroadcastHandler {
    private static DeviceConnectionMediator instance;
    private Context appContext;

    private DeviceConnectionMediator(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * The instance is created only on the first call. The current OnViewChangedNotifier is swapped
     * for null while it is built and put back afterwards. The application context is kept instead
     * of the caller's, so the singleton holds no Activity.
     */
    public static DeviceConnectionMediator getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier current = OnViewChangedNotifier.replaceNotifier(null);
            instance = new DeviceConnectionMediator(context.getApplicationContext());
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(current);
        }
        return instance;
    }

    private void initialize() {
        registerEventBus();
    }
}
