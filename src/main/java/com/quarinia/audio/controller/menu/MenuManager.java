package com.quarinia.audio.controller.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.quarinia.audio.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@code MenuManager} caches {@link MenuItem}s of a {@link Menu} and removes them from it.
 */
public abstract class MenuManager {

    public Context context;

    /**
     * Keyed by item id, so caching a second item with the same id replaces the first; detach
     * removes exactly these ids from the menu.
     */
    private final HashMap<Integer, MenuItem> items = new HashMap<>();
    private Menu menu;
    private MenuHost host;

    /**
     * A marker interface for an object that wants to control how to manage menu.
     */
    public interface MenuHost {
    }

    /**
     * Get a reference to host of the menu.
     *
     * @return a MenuHost object.
     */
    public MenuHost getHost() {
        return host;
    }

    /**
     * Set the menu host of this class.
     *
     * @param host a MenuHost object.
     */
    public void setHost(MenuHost host) {
        this.host = host;
    }

    /**
     * Set the menu to be managed by this class.
     *
     * @param menu a Menu object.
     */
    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    /**
     * Cache a {@link MenuItem}.
     *
     * @param item a MenuItem object.
     */
    public void addItem(MenuItem item) {
        // Throws NullPointerException on a null item.
        items.put(item.getItemId(), item);
    }

    /**
     * Remove all {@link MenuItem}s from cache.
     */
    public void clearItems() {
        items.clear();
    }

    /**
     * Attach a {@link Menu} and its host, and clear the cached items.
     *
     * @param menu The {@code Menu} to configure.
     * @param host The host of the menu.
     */
    public void attach(Menu menu, MenuHost host) {
        // Clearing last drops items cached from a previous menu, so detach never removes ids this
        // manager did not pull from the new menu.
        setMenu(menu);
        setHost(host);
        clearItems();
    }

    /**
     * Detach the injected {@link Menu}.
     */
    public void detach() {
        // Does nothing when no menu is attached, so calling detach twice is harmless; the host and
        // cache are then left as they were.
        if (menu != null) {
            for (Map.Entry<Integer, MenuItem> entry : items.entrySet()) {
                // Removes by id rather than by item, so any item on the menu with that id is taken
                // off.
                menu.removeItem(entry.getKey());
            }

            menu = null;
            host = null;

            clearItems();
        }
    }

    /**
     * Retrieve a {@link MenuItem} by resource id. If not already found and cached, pull the
     * {@code MenuItem} from the the current {@link Menu} and cache it.
     *
     * @param id Id of the {@code MenuItem} to retrieve.
     * @return The {@code MenuItem} corresponding to the specified id or null if not found.
     */
    public MenuItem getMenuItem(int id) {
        // A cached item is returned even when no menu is attached.
        MenuItem item = items.get(id);

        if (item == null) {
            // MenuItem not already cached, pull it from the Menu
            if (menu != null) {
                item = menu.findItem(id);

                if (item != null) {
                    addItem(item);
                } else {
                    // A missing id is not cached, so every later call looks it up and warns again.
                    Logger.warn("MenuManager", "No menu item found on menu for id " + id);
                }
            } else {
                // Menu is not set
                return null;
            }
        }

        return item;
    }
}
