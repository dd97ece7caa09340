package com.quarinia.audio.controller;

import android.support.v7.widget.RecyclerView;

/**
 * Receives the adapter that backs the preset list.
 */
public interface PresetAdapterCallback {
    /**
     * Called with a null adapter as well; the implementation ignores null.
     */
    void updateViewAdapter(final Integer id, RecyclerView.Adapter adapter);
}
