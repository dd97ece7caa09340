package com.quarinia.audio.content;

import com.quarinia.audio.R;

/**
 * The menu items that will be shown in the application.
 */
public enum DrawerMenuItem {

    /**
     * The home menu
     */
    DASHBOARD(0, R.string.menu_item_dashboard, R.drawable.ic_dashboard),

    /**
     * The settings menu
     */
    SETTINGS(1, R.string.menu_item_settings, R.drawable.ic_settings),

    /**
     * The support menu
     */
    SUPPORT(2, R.string.menu_item_support, R.drawable.ic_support),

    /**
     * The pair new device menu
     */
    PAIR_NEW_DEVICE(3, R.string.menu_item_pair_new_device, R.drawable.ic_bt),

    /**
     * The user guides menu
     */
    GUIDES(4, R.string.menu_item_guides, R.drawable.ic_howtoguide);

    /**
     * The index of the menu item.
     */
    private final int index;

    /**
     * The title to be displayed.
     */
    private final int titleResId;

    /**
     * The icon to be displayed.
     */
    private final int iconResId;

    /**
     * Creates a menu item with the given index, title resource ID and icon resource ID.
     *
     * @param index   The index of the item
     * @param titleResId The title resource ID of this menu item
     * @param iconResId The icon resource ID of this menu item
     */
    DrawerMenuItem(int index, int titleResId, int iconResId) {
        this.index = index;
        this.titleResId = titleResId;
        this.iconResId = iconResId;
    }

    /**
     * Equals the ordinal for every declared item; fromIndex depends on that.
     */
    public int getIndex() {
        return index;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    /**
     * Returns the menu item associated to this index. Cannot return null.
     * @param index The index for which to find the menu item
     * @return The menu item associated to this index.
     */
    public static DrawerMenuItem fromIndex(int index) {
        // Relies on each item's index matching its declaration position; the values array is
        // indexed directly.
        // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException rather than returning
        // null.
        return values()[index];
    }
}
