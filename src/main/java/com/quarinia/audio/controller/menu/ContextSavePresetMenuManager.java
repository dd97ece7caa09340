/*
 * Builds a SavePresetMenuManager through newInstance; the private constructor stores the given
 * context and then copies it into the public context field inherited from MenuManager.
 */
package com.quarinia.audio.controller.menu;

import android.content.Context;

/**
 * A {@link SavePresetMenuManager} created with a {@link Context}.
 */
public final class ContextSavePresetMenuManager extends SavePresetMenuManager {

    private Context managerContext;

    private ContextSavePresetMenuManager(Context context) {
        managerContext = context;

        initialize();
    }

    public static ContextSavePresetMenuManager newInstance(Context context) {
        return new ContextSavePresetMenuManager(context);
    }

    private void initialize() {
        this.context = managerContext;
    }
}
