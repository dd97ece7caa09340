package com.quarinia.audio.service;

import android.content.Context;

import com.quarinia.audio.util.Logger;

/**
 * Binds to the HeadsetService just long enough to hand it to a callback,
 * then releases the binding again.
 *
 */
public class HeadsetServiceShortTermAccessor  {

    // ====================================================== CONSTANTS ==
    private static final String TAG = "HeadsetServiceShortTermAccessRunner";

    // ===================================================== INSTANCE MEMORY ==
    Context context;

    // ===================================================== INTERFACE ==
    public interface AccessCallback {
        /**
         * Called on the thread chosen by deliverService; the base class calls it synchronously
         * inside the bind callback. The binding is released once it returns.
         */
        void onServiceAvailable(HeadsetService headsetService);
    }

    // ====================================================== METHODS ==

    public void accessHeadsetService(final AccessCallback callback) {
        // A null callback returns before any binding is made.
        if (callback == null) {
            return;
        }

        // A fresh manager per call, so each access makes its own short-lived binding.
        final HeadsetServiceManager manager = new HeadsetServiceManager();
        HeadsetServiceManager.ServiceListener mServiceListener = new HeadsetServiceManager.ServiceListener() {

            @Override
            public void onConnected() {
                Logger.info(TAG, "HeadsetServiceShortTermAccessRunner onServiceConnected - RUN");
                HeadsetService headsetService = manager.getService();
                deliverService(callback, headsetService, manager);
            }

            @Override
            public void onDisconnected() {
                Logger.info(TAG, "HeadsetServiceShortTermAccessRunner Disconnected from HeadsetService");
            }
        };
        manager.addListener(mServiceListener);

        // Connect
        Logger.debug(TAG, "HeadsetServiceShortTermAccessRunner initialise HeadsetServiceManager");
        // The context field must be set before this call, or getApplicationContext on it fails.
        manager.initialize(context);
    }

    void deliverService(AccessCallback callback, HeadsetService headsetService, HeadsetServiceManager manager) {
        callback.onServiceAvailable(headsetService);

        Logger.debug(TAG, "onServiceConnected - destroy HeadsetServiceManager");
        // Passing false unbinds without stopping the service, so the service given to the
        // callback is no longer bound afterwards.
        manager.destroy(false);
    }
}
