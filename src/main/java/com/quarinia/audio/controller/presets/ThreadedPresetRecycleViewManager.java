/*
 * Gives PresetRecycleViewManager the app's preset-manager and band-content singletons for a
 * context. It also reposts selection and scrolling onto the UI thread, so callers on any thread
 * can use them. Instances come only from create, because the constructor is private.
 */
package com.quarinia.audio.controller.presets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.quarinia.audio.content.SharedPresetBandContentManager;
import com.quarinia.audio.content.preset.AppPresetManager;

/**
 * ThreadedPresetRecycleViewManager
 * Threaded Implementation of the PresetRecycleViewManager.
 */
public final class ThreadedPresetRecycleViewManager extends PresetRecycleViewManager {

    private Context managerContext;

    private ThreadedPresetRecycleViewManager(final Context context) {
        super();
        this.managerContext = context;
        initDependencies();
    }

    public static ThreadedPresetRecycleViewManager create(Context context) {
        return new ThreadedPresetRecycleViewManager(context);
    }

    /**
     * Fills the inherited package fields from the context. It runs inside the constructor, so they
     * are set before create returns.
     */
    private void initDependencies() {
        presetStorage= AppPresetManager.getInstance(managerContext);
        contentStore= SharedPresetBandContentManager.getInstance(managerContext);
        context=managerContext;

    }

    /**
     * Queued with an empty id and zero delay, so this returns before the selection happens.
     */
    @Override
    public void setRecycleViewSelection(final int position) {
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ThreadedPresetRecycleViewManager.super.setRecycleViewSelection(position);
            }
        }, 0L);
    }

    /**
     * When reached from the posted selection, this queues a second task, so the scroll runs after
     * the selection task has finished.
     */
    @Override
    void scrollRecycleViewTo(final RecyclerView recyclerView, final int position) {
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ThreadedPresetRecycleViewManager.super.scrollRecycleViewTo(recyclerView,position);
            }
        },0L);
    }

}
