package com.quarinia.audio.service;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Implementation of HeadsetServiceShortTermAccessor that delivers the
 * service on a background thread.
 *
 */
public final class ContextualShortTermAccessor extends HeadsetServiceShortTermAccessor {

    // ====================================================== INSTANCE - MEMORY ==
    private Context sourceContext;

    // ====================================================== CONSTRUCTOR / CREATION ==
    private ContextualShortTermAccessor(Context pContext) {
        this.sourceContext = pContext;
        // Fills the inherited context field that accessHeadsetService binds with.
        assignContext();
    }

    public static ContextualShortTermAccessor create(Context pContext) {
        return new ContextualShortTermAccessor(pContext);
    }

    // ====================================================== METHODS ==
    private void assignContext() {
        context = sourceContext;
    }

    /**
     * Runs the callback on a background thread.
     */
    @Override
    void deliverService(final AccessCallback callback, final HeadsetService headsetService, final HeadsetServiceManager manager) {
        // The binding is released on the background thread too, once the callback has run.
        BackgroundExecutor.Task t = new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    ContextualShortTermAccessor.super.deliverService(callback, headsetService, manager);
                } catch (Throwable e) {
                    // Forwards failures to the default handler so an error on the background
                    // thread is not silently dropped; this throws if no default handler is set.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        };

        BackgroundExecutor.execute(t);
    }
}
