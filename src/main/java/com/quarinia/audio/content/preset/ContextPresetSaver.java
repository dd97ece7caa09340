/*
 * Ties PresetSaver to the shared user-preset content manager obtained from an Android Context, so
 * every save made through an instance goes to that manager; instances come only from create.
 */
package com.quarinia.audio.content.preset;

import android.content.Context;

import com.quarinia.audio.content.SharedUserPresetContentManager;

public final class ContextPresetSaver extends PresetSaver {
    private Context context;

    private ContextPresetSaver(Context context) {
        this.context = context;
        initContentManager();
    }

    public static ContextPresetSaver create(Context context) {
        return new ContextPresetSaver(context);
    }

    private void initContentManager() {
        contentManager = SharedUserPresetContentManager.getInstance(context);
    }
}
