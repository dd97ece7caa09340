/*
 * Connects a ContentListLoader of user presets to a PresetListAdapter. LoaderManager calls
 * onCreateLoader to build the loader over the given PresetSource, then onLoadFinished with each
 * result. The first non-null list creates the adapter, later lists replace its items, and the
 * adapter is handed to the PresetAdapterCallback each time. On reset the adapter is emptied and
 * the callback is given a null adapter.
 */
package com.quarinia.audio.content.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.quarinia.audio.adapter.PresetListAdapter;
import com.quarinia.audio.content.PresetSource;
import com.quarinia.audio.controller.PresetAdapterCallback;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.imageloading.PresetImageHandler;

import java.util.List;

public class UserPresetLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<UserPreset>> {
    private final Context context;
    private final PresetImageHandler presetIconLoader;
    private final PresetSource<UserPreset> source;
    private final PresetAdapterCallback presetUpdater;
    /**
     * Created lazily on the first result and kept for the lifetime of these callbacks, including
     * across a loader reset.
     */
    private PresetListAdapter adapter;
    private Bundle loaderArgs;

    public UserPresetLoaderCallbacks(Context context, PresetSource<UserPreset> source, PresetImageHandler presetIconLoader, PresetAdapterCallback presetUpdater) {
        // Loads made through this constructor pass a non-null, empty argument bundle to the
        // source.
        this(context, source, presetIconLoader, presetUpdater, new Bundle());
    }

    public UserPresetLoaderCallbacks(Context context, PresetSource<UserPreset> source, PresetImageHandler presetIconLoader, PresetAdapterCallback presetUpdater, Bundle loaderArgs) {
        this.context = context;
        this.source = source;
        this.presetIconLoader = presetIconLoader;
        this.presetUpdater = presetUpdater;
        this.loaderArgs = loaderArgs;
    }

    protected PresetListAdapter createAdapter(List<UserPreset> items) {
        return new PresetListAdapter(context, presetIconLoader, items);
    }

    @Override
    public Loader<List<UserPreset>> onCreateLoader(int id, Bundle args) {
        // The id and args from LoaderManager are ignored; the bundle given at construction is used
        // instead.
        return new ContentListLoader<>(context, source, loaderArgs);
    }

    @Override
    public void onLoadFinished(Loader<List<UserPreset>> loader, List<UserPreset> items) {
        // A null list leaves the current adapter and view unchanged.
        if (items != null) {
            Logger.info(getClass().getSimpleName(), "onLoadFinished - List count = " + items.size());
            PresetListAdapter adapter = getOrUpdateAdapter(items);
            presetUpdater.updateViewAdapter(null, adapter);
        } else {
            Logger.warn(getClass().getSimpleName(), "onLoadFinished - List is null. Not calling updateViewAdapter()");
        }
    }

    @Override
    public void onLoaderReset(Loader<List<UserPreset>> loader) {
        // Clear the data in the adapter
        if (adapter != null) {
            adapter.setItems(null);
        }
        presetUpdater.updateViewAdapter(null, null);
    }

    /**
     * Reusing one adapter and swapping its list keeps the same adapter object bound to the view
     * across reloads.
     */
    private PresetListAdapter getOrUpdateAdapter(List<UserPreset> items) {
        if (adapter == null) {
            Logger.info(getClass().getSimpleName(), "creating adapter");
            adapter = createAdapter(items);
        } else {
            Logger.info(getClass().getSimpleName(), "changing list within the adapter");
            adapter.setItems(items);
        }
        return adapter;
    }
}
