/*
 * Passes taps on the save item to the host, which must implement SavePresetMenuListener. attach
 * caches the save item after the base attach has cleared the cache.
 */
package com.quarinia.audio.controller.menu;

import android.view.Menu;
import android.view.MenuItem;

import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

/**
 * A {@code MenuManager} for the save menu item of the preset screen.
 */
public class SavePresetMenuManager extends MenuManager {

    public interface SavePresetMenuListener extends MenuHost {
        void onSaveSelected();
    }

    @Override
    public void attach(Menu menu, MenuHost host) {
        super.attach(menu, host);
        getMenuItem(R.id.menu_item_save);
    }

    public boolean onMenuItemSelected(MenuItem menuItem) {
        MenuHost host = getHost();

        // Before attach or after detach there is no host, so the tap is reported as not handled.
        if (host == null) {
            return false;
        }

        // Throws ClassCastException if the host does not implement SavePresetMenuListener.
        SavePresetMenuListener listener = (SavePresetMenuListener) host;

        switch (menuItem.getItemId()) {
            case R.id.menu_item_save:
                Logger.debug("SavePresetMenuManager", "Menu item save selected");
                listener.onSaveSelected();
                return true;
            // Any id other than save returns false, leaving the item for other handlers.
            default:
                Logger.warn("SavePresetMenuManager", "Menu item " + menuItem + " selected " +
                        "and it is not yet handled");
                return false;
        }
    }

}
