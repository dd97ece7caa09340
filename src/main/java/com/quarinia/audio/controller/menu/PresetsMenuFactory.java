package com.quarinia.audio.controller.menu;

import android.content.Context;

/**
 * A {@link PresetsMenuManager} created with a {@link Context}; a menu manager keeps the state of
 * one menu, so each call makes a new one.
 */
public final class PresetsMenuFactory extends PresetsMenuManager {

    private Context managerContext;

    private PresetsMenuFactory(Context context) {
        managerContext = context;

        // Must run after managerContext is set. Called earlier, it would copy null into the
        // inherited context.
        initialize();
    }

    public static PresetsMenuFactory getInstance(Context context) {
        return new PresetsMenuFactory(context);
    }

    private void initialize() {
        this.context = managerContext;
    }
}
