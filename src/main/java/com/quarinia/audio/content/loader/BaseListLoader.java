package com.quarinia.audio.content.loader;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.quarinia.audio.util.Logger;

import java.util.List;

/**
 * List loader that keeps the last delivered list, re-delivers it on restart and reloads when the
 * watched Uri changes.
 */
public abstract class BaseListLoader<C> extends AsyncTaskLoader<List<C>> {
    private List<C> items;
    /**
     * Registered at most once per loader; a change notification on the Uri forces a new load.
     */
    private Loader<List<C>>.ForceLoadContentObserver observer = new Loader.ForceLoadContentObserver();
    private boolean observing = false;

    @Override
    public void deliverResult(List<C> data) {
        deliverItems(data);
    }

    @Override
    public List<C> loadInBackground() {
        return fetchItems();
    }

    public BaseListLoader(Context context) {
        super(context);
    }

    /**
     * Runs on the loader's background thread; it is public, so calling it directly also registers
     * the observer.
     */
    public List<C> fetchItems() {
        Logger.info(getClass().getSimpleName(), "loadInBackground()");

        List<C> items = queryItems();

        // Registration is deferred to the first load and guarded by the flag, so repeated loads
        // never register twice. A null Uri means nothing is watched.
        if (!observing && getUri() != null) {
            // register content observer
            getContext().getContentResolver().registerContentObserver(getUri(), true, observer);
            observing = true;
        }

        return items;
    }

    protected abstract Uri getUri();
    protected abstract List<C> queryItems();

    public void deliverItems(List<C> items) {
        // A reset loader must not hold or deliver data, so a late result is emptied and dropped.
        if (isReset()) {
            // A result came in while the loader is reset
            if (items != null) {
                // clean up presets
                items.clear();
            }
            return;
        }

        // Keep the old data until the new data has been delivered.
        List<C> oldItems = this.items;
        // The new list is stored before delivery so a later restart can re-deliver it even if the
        // loader is stopped now.
        this.items = items;

        if (isStarted()) {
            // If the Loader is in a started state, have the superclass deliver the results to the client.
            Logger.info(getClass().getSimpleName(), "deliverResult(data) isStarted() is true.. calling parent deliverResult() method");
            super.deliverResult(items);
        } else {
            Logger.info(getClass().getSimpleName(), "deliverResult(data) isStarted() is FALSE.");
        }

        // Invalidate the old data as we don't need it any more.
        if (oldItems != null && oldItems != items && !oldItems.isEmpty()) {
            Logger.info(getClass().getSimpleName(), "deliverResult(data) ... clearing old list");
            oldItems.clear();
        }
    }

    /**
     * Delivers any data already loaded and forces a load when the content
     * has changed or nothing has been loaded yet.
     */
    @Override
    protected void onStartLoading() {
        Logger.info(getClass().getSimpleName(), "onStartLoading() - mList: " + items);
        if (items != null) {
            deliverItems(items);
        }
        // takeContentChanged also clears the pending-change flag, so one change causes only one
        // forced load.
        if (takeContentChanged() || items == null) {
            // content has changed or nothing is loaded, so force a load.
            Logger.info(getClass().getSimpleName(), "onStartLoading() .. Calling forceLoad()");
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        Logger.info(getClass().getSimpleName(), "onStopLoading()");
        cancelLoad();
    }

    @Override
    public void onContentChanged() {
        Logger.info(getClass().getSimpleName(), "onContentChanged()");
        super.onContentChanged();
    }

    @Override
    protected void onForceLoad() {
        Logger.info(getClass().getSimpleName(), "onForceLoad()");
        super.onForceLoad();
    }

    /**
     * Unregisters the content observer, stops loading and clears the held data.
     */
    @Override
    protected void onReset() {
        // Clears the held list after stopping, so a restart finds it null and forces a fresh load.
        super.onReset();
        Logger.info(getClass().getSimpleName(), "onReset");

        if (observing) {
            // Unregister from the content observer
            getContext().getContentResolver().unregisterContentObserver(observer);
            observing = false;
        }

        // Ensure the loader is stopped
        onStopLoading();

        if (items != null && !items.isEmpty()) {
            items.clear();
        }
        items = null;
    }
}
