package com.quarinia.audio.controller.search;

/**
 * A listener for notifications when searching state changes.
 */
public interface SearchStateListener {

    /**
     * Callback that will be invoked when the search view has expanded.
     */
    void onSearchExpanded();

    /**
     * Callback that will be invoked when the search view is being collapsed.
     */
    void onSearchCollapsed();

}
