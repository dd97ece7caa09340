package com.quarinia.audio.imageloading;

/**
 * Notified when a preload request has its size resolved.
 */
public interface ImageCallback {
    /**
     * Called once the preload target size is resolved.
     */
    void onReady();
}
