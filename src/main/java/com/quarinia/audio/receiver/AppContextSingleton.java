/*
 * Lazily builds one shared instance that stores the application context and copies it into the
 * inherited context field. The AndroidAnnotations view-change notifier is cleared while the
 * instance is built and initialised, then the previous notifier is put back.
 */
package com.quarinia.audio.receiver;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton that supplies the application context to {@link ContextBase}.
 */
public final class AppContextSingleton extends ContextBase {
    private static AppContextSingleton instance = null;

    private Context appContext;

    private AppContextSingleton(Context context) {
        this.appContext = context;
    }

    public static AppContextSingleton getInstance(Context context) {
        if (instance == null) {
            // The previous notifier is captured here so that it can be reinstated once
            // construction and initContext have finished.
            OnViewChangedNotifier original = OnViewChangedNotifier.replaceNotifier(null);
            instance = new AppContextSingleton(context.getApplicationContext());
            instance.initContext();
            OnViewChangedNotifier.replaceNotifier(original);
        }
        return instance;
    }

    private void initContext() {
        this.context = appContext;
    }
}
