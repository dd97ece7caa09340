/*
 * Starts loaders through a LoaderManager: each stored LoaderDetails supplies an id and callbacks,
 * and the same argument bundle is passed to every one. The constructor stores exactly one entry.
 */
package com.quarinia.audio.content.loader;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;

import com.quarinia.audio.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class LoaderHandler {

    private final LoaderManager loaderManager;
    private final List<LoaderDetails> loaders;

    public LoaderHandler(LoaderManager loaderManager, LoaderDetails loaderDetails) {
        this.loaderManager = loaderManager;
        loaders = new ArrayList<>();
        loaders.add(loaderDetails);
    }

    public void initLoaders(Bundle arguments) {
        Logger.info(LoaderHandler.class.getSimpleName(), "initLoaders(arguments) called");
        for (LoaderDetails loaderDetails : loaders) {
            initLoader(loaderDetails, arguments);
        }
    }

    public void initLoader(LoaderDetails loaderDetails, Bundle arguments) {
        Logger.info(LoaderHandler.class.getSimpleName(), "initLoader(loaderDetails, arguments) called - loaderId: " + loaderDetails.getLoaderId());

        // LoaderManager reuses a loader already registered under this id, so repeated calls do not
        // rebuild it; otherwise it asks the callbacks to create one.
        loaderManager.initLoader(loaderDetails.getLoaderId(), arguments, loaderDetails.getCallbacks());
    }
}
