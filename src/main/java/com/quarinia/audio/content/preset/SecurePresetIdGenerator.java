/*
 * Keeps one lazily created PresetIdGenerator bound to the application context. The first
 * getInstance call constructs it and runs initialize, which logs the SecureRandom algorithm and
 * provider; later calls return the same instance, ignoring the context passed.
 */
package com.quarinia.audio.content.preset;

import android.content.Context;

public final class SecurePresetIdGenerator extends PresetIdGenerator {
    private Context context;
    private static SecurePresetIdGenerator instance;

    private SecurePresetIdGenerator(Context context) {
        this.context = context;
    }

    public static SecurePresetIdGenerator getInstance(Context context) {
        if (instance == null) {
            // The current value is swapped out while the instance is created, then restored.
            org.androidannotations.api.view.OnViewChangedNotifier previous = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
            instance = new SecurePresetIdGenerator(context.getApplicationContext());
            instance.initialize();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previous);
        }
        return instance;
    }

    private void initialize() {
        logProviders();
    }
}
