/*
 * Shows either the edit and add items or the done item of the presets menu, and passes taps on
 * them to the host, which must implement PresetsMenuListener. attach caches the three items so
 * that later lookups skip the menu. setEditMode switches their visibility, and onMenuItemSelected
 * dispatches by item id.
 */
package com.quarinia.audio.controller.menu;

import android.view.Menu;
import android.view.MenuItem;

import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

/**
 * {@code MenuManager} for the edit, add and done menu items of the presets screen.
 */
public class PresetsMenuManager extends MenuManager {

    public interface PresetsMenuListener extends MenuHost {
        void onEditSelected();

        void onAddSelected();

        void onDoneSelected();
    }

    @Override
    public void attach(Menu menu, MenuHost host) {
        super.attach(menu, host);

        // Runs after super.attach, which clears the cache; an id missing from the menu only logs a
        // warning and stays uncached.
        getMenuItem(R.id.menu_item_edit);
        getMenuItem(R.id.menu_item_add);
        getMenuItem(R.id.menu_item_done);
    }

    public boolean onMenuItemSelected(MenuItem menuItem) {
        MenuHost host = getHost();

        if (host == null) {
            return false;
        }
        // Throws ClassCastException if the host does not implement PresetsMenuListener.
        PresetsMenuListener listener = (PresetsMenuListener) host;

        switch (menuItem.getItemId()) {
            case R.id.menu_item_edit:
                Logger.debug("PresetsMenuManager", "Menu item edit selected");
                listener.onEditSelected();

                return true;
            case R.id.menu_item_add:
                Logger.debug("PresetsMenuManager", "Menu item add selected");
                listener.onAddSelected();

                return true;
            case R.id.menu_item_done:
                Logger.debug("PresetsMenuManager", "Menu item done selected");
                listener.onDoneSelected();

                return true;
            // Returns false so the caller can hand the item to other handlers.
            default:
                Logger.warn("PresetsMenuManager", "Menu item " + menuItem + " selected " +
                        "and it is not yet handled");
                return false;
        }
    }

    /**
     * Switch the menu between edit mode and normal mode.
     */
    public void setEditMode(boolean editMode) {
        // In edit mode only the done item is shown; otherwise edit and add are shown
        getMenuItem(R.id.menu_item_edit).setVisible(!editMode);
        // Needs an attached menu, because getMenuItem returns null when none is set.
        getMenuItem(R.id.menu_item_add).setVisible(!editMode);
        getMenuItem(R.id.menu_item_done).setVisible(editMode);
    }
}
