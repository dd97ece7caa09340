/*
 * Extends PresetPreviewManager with the Context-backed shared preset content manager and
 * AppPresetManager, and moves two inherited operations onto specific threads. Sending a preset to
 * the headset is queued on the UI thread, and reverting a preview runs on a background executor.
 * Both dependencies are assigned in the constructor, so they are in place before any inherited
 * method can be called.
 */
package com.quarinia.audio.content.preset;

import android.content.Context;

import com.quarinia.audio.content.SharedUserPresetContentManager;
import com.quarinia.audio.controller.HeadsetEQMode;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.service.HeadsetService;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class HeadsetPresetManager extends PresetPreviewManager {
    private Context context;

    private HeadsetPresetManager(Context context) {
        this.context = context;
        initDependencies();
    }

    public static HeadsetPresetManager create(Context context) {
        return new HeadsetPresetManager(context);
    }

    private void initDependencies() {
        presetContentManager = SharedUserPresetContentManager.getInstance(context);
        presetManager = AppPresetManager.getInstance(context);
    }

    @Override
    void sendToHeadset(final HeadsetService service, final UserPreset userPreset, final HeadsetEQMode mode) {
        // Queued rather than run inline, so the inherited send happens later on the UI thread even
        // when this is called from the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HeadsetPresetManager.super.sendToHeadset(service, userPreset, mode);
            }
        }, 0L);
    }

    @Override
    public void revertPreview(final HeadsetService service) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    HeadsetPresetManager.super.revertPreview(service);
                } catch (Throwable e) {
                    // Any throwable from the inherited revert is handed, together with the worker
                    // thread, to the default uncaught exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
