/*
 * Provides one process-wide PresetManager built on the application context. The first getInstance
 * call creates it and fills in the installation, preview, content, band and headset collaborators
 * that PresetManager's methods read, so those fields are set before the instance is returned;
 * later calls return the same instance and ignore the context passed.
 */
package com.quarinia.audio.content.preset;

import android.content.Context;

import com.quarinia.audio.content.SharedPresetBandContentManager;
import com.quarinia.audio.content.SharedUserPresetContentManager;
import com.quarinia.audio.service.ContextualShortTermAccessor;

public final class AppPresetManager extends PresetManager {
    private Context appContext;
    private static AppPresetManager instance;

    private AppPresetManager(Context context) {
        this.appContext = context;
    }

    public static AppPresetManager getInstance(Context context) {
        if (instance == null) {
            // The current value is swapped out while the instance is created, then restored.
            org.androidannotations.api.view.OnViewChangedNotifier previous = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored rather than the caller's, so the long-lived
            // instance does not hold a short-lived context such as an activity.
            instance = new AppPresetManager(context.getApplicationContext());
            instance.initialize();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previous);
        }
        return instance;
    }

    private void initialize() {
        this.installationManager = DatabasePresetInstallationManager.getInstance(appContext);
        this.previewManager = HeadsetPresetManager.create(appContext);
        this.presetContentManager = SharedUserPresetContentManager.getInstance(appContext);
        this.bandContentManager = SharedPresetBandContentManager.getInstance(appContext);
        this.headsetConnector = ContextualShortTermAccessor.create(appContext);
        this.context = appContext;
    }

}
