/*
 * Pairs a loader id with the callbacks that LoaderManager uses to create that loader and receive
 * its results; both values are set once and only read afterwards.
 */
package com.quarinia.audio.content.loader;

import android.support.v4.app.LoaderManager;

public class LoaderDetails<T> {

    private int loaderId;
    private LoaderManager.LoaderCallbacks<T> callbacks;

    public LoaderDetails(int loaderId, LoaderManager.LoaderCallbacks<T> callbacks) {
        this.loaderId = loaderId;
        this.callbacks = callbacks;
    }

    public int getLoaderId() {
        return loaderId;
    }

    public LoaderManager.LoaderCallbacks<T> getCallbacks() {
        return callbacks;
    }
}
