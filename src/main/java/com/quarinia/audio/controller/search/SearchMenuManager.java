package com.quarinia.audio.controller.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.quarinia.audio.content.b.CategoryGuides;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

/**
 * A simple manager for binding the search menu item in action bar.
 */
public class SearchMenuManager {

    /**
     * Log tag used by every message from this class.
     */
    private static final String TAG = "a";

    private CategoryGuides searchHandler;

    /**
     * Reference to registered instance of {@link SearchMenuManager.SearchListener}. The client of
     * this MenuManager is responsible for clearing it when it is destroyed.
     */
    private SearchListener listener;

    /**
     * Flag to indicate whether or not this menu manager has been used to conduct a search.
     */
    private boolean searchInUse = false;

    public void setSearchHandler(CategoryGuides searchHandler) {
        this.searchHandler = searchHandler;
    }

    /**
     * Set up the {@link MenuItem} on action bar for searching.
     * @param activity the activity.
     * @param menu the menu object.
     */
    public void setupMenu(FragmentActivity activity, Menu menu) {
        // The menu must contain the search item; a null result makes the next line throw
        // NullPointerException.
        MenuItem searchMenuItem = findSearchItem(menu);
        searchMenuItem.setVisible(true);

        // Returning false lets the item run its default action, which expands the action view.
        searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return false;
            }
        });

        setExpandListener(searchMenuItem);
        bindSearchView(activity, searchMenuItem);
    }

    private void bindSearchView(Activity activity, MenuItem searchMenuItem) {
        SearchManager searchManager
                = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // The action view must be a support SearchView, or this cast throws ClassCastException.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

        // Set the text listener that notifies the listeners of query changes.
        setQueryListener(searchView);
    }

    private void setQueryListener(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Starts empty, so an empty query is never sent as a search until another query has
            // been sent.
            String previousQuery = "";

            @Override
            public boolean onQueryTextChange(String query) {
                Logger.debug(TAG, "onQueryTextChange - " + query
                    + ", searchMenuItemInUse: " + searchInUse);

                // Text changes are forwarded only while the search is expanded, and only when the
                // text differs from the last forwarded query. For example, "ab" followed by "ab"
                // searches once.
                if (searchInUse && !previousQuery.equals(query)) {
                    previousQuery = query;
                    conductSearch(query);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit does nothing here; false leaves the default SearchView submit handling in
                // place.
                return false;
            }
        });
    }

    /**
     * Conduct search of the pass in query and notify the search handler and {@link SearchListener}.
     * @param query a String object.
     */
    public void conductSearch(String query) {
        Logger.debug(TAG, "conductSearch - " + query + ", searchMenuItemInUse: " + searchInUse);

        if (searchHandler != null) {
            // Both receivers are optional; with neither set, the query is only logged.
            searchHandler.filter(query);
        }

        if (listener != null) {
            listener.onSearchQuery(query);
        }
    }

    /**
     * A static method to retrieve {@link MenuItem} reference to the search item.
     * @param menu the menu which the search menu item is contained within.
     * @return the {@link MenuItem} reference if found, otherwise null if menu item is not found.
     */
    public static MenuItem findSearchItem(Menu menu) {
        return menu.findItem(getSearchItemId());
    }

    private void setExpandListener(MenuItem searchMenuItem) {
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Logger.debug(TAG, "searchMenuItem - onMenuItemActionExpand");

                // Set before notifying the listener, so a search it starts from the callback is
                // seen as in use.
                searchInUse = true;
                if (listener != null) {
                    listener.onSearchExpanded();
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // The guard keeps a collapse without a matching expand from notifying the
                // listener.
                if (searchInUse) {
                    Logger.debug(TAG, "searchMenuItem - onMenuItemActionCollapse: searchMenuItemInUse");

                    if (listener != null) {
                        listener.onSearchCollapsed();
                    }

                    // Cleared after the callback, so the listener still sees the search as in use
                    // while it handles the collapse.
                    searchInUse = false;
                }
                return true;
            }
        });
    }

    /**
     * Set the {@link SearchListener} that will be notified when search state changes.
     * The client is responsible for calling the {@code clearListener()} method when being
     * destroyed.
     * @param listener the {@link SearchListener} to notify.
     */
    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Clear the reference to the {@link SearchListener}.
     */
    public void clearListener() {
        this.listener = null;
    }

    /**
     * Provides the id of the search menu item.
     */
    public static int getSearchItemId() {
        return R.id.action_search;
    }

    /**
     * A listener interface for listening to the state of search.
     */
    public interface SearchListener extends SearchStateListener {

        /**
         * Callback that will be invoked when a new query string is being submitted for searching.
         * @param query the query string to search.
         */
        void onSearchQuery(String query);
    }
}
