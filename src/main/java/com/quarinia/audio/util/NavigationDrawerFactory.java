/*
 * Builds the app's side navigation drawer with MaterialDrawer. create assembles a header holding
 * one avatar profile, adds one non-selectable item per DrawerMenuItem from createMenuItems and
 * reports drawer open and close to SideMenuAnalytics. Its click handler maps each item back to its
 * DrawerMenuItem and starts the matching activity through createIntent. The pair-new-device entry
 * opens the remove-bond dialog instead of navigating, and Settings and Support finish themselves
 * after starting another screen.
 */
package com.quarinia.audio.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.quarinia.audio.content.DrawerMenuItem;
import com.quarinia.audio.controller.DashboardActivity_;
import com.quarinia.audio.controller.GuideIndexActivity_;
import com.quarinia.audio.controller.SettingsActivity_;
import com.quarinia.audio.controller.SupportActivity_;
import com.quarinia.audio.ui.RemoveBondDialogFactory;
import com.quarinia.audio.analytics.SideMenuAnalytics;
import com.quarinia.audio.R;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFactory {
    private static final String TAG = "NavigationDrawerFactory";

    /**
     * Builds the side drawer with one item per DrawerMenuItem and selects the item at position.
     */
    public static Drawer create(final Activity activity, Toolbar toolbar, final int position) {

        // Uses a single profile with the selection list disabled, so tapping the header does not
        // open a profile list.
        final com.mikepenz.materialdrawer.AccountHeader headerResult = new com.mikepenz.materialdrawer.AccountHeaderBuilder()
                .withActivity(activity)
                .withHeaderBackground(R.drawable.bg_navigation_header_gradient)
                .addProfiles(new com.mikepenz.materialdrawer.model.interfaces.IProfile[]{
                        new com.mikepenz.materialdrawer.model.ProfileDrawerItem()
                                .withIcon(activity.getResources().getDrawable(R.drawable.ic_avatar_sidenav))
                })
                .withSelectionListEnabledForSingleProfile(false)
                .build();

        Drawer result = new DrawerBuilder()
                .withActivity(activity)
                .withToolbar(toolbar)
                .withAccountHeader(headerResult)
                .withActionBarDrawerToggle(true)
                .withActionBarDrawerToggleAnimated(true)
                .addDrawerItems(createMenuItems(activity))
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    // Slide progress is ignored; only completed open and close events are sent to
                    // analytics.
                    @Override
                    public void onDrawerSlide(View view, float slideOffset) {
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        SideMenuAnalytics.trackSideMenu(true);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        SideMenuAnalytics.trackSideMenu(false);
                    }
                }).build();

        // Set after build because the handler refers to result in order to close the drawer.
        result.setOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem menuItem) {
                if (menuItem != null) {
                    final Intent intent;

                    // Each item's identifier was set to its DrawerMenuItem index in createMenuItems, so
                    // the cast back to int maps it to the entry.
                    switch (DrawerMenuItem.fromIndex((int) menuItem.getIdentifier())) {
                        case DASHBOARD:
                            // createIntent returns null when this activity is already the target,
                            // so tapping the current screen only closes the drawer.
                            intent = createIntent(activity, DashboardActivity_.class);
                            break;
                        case SETTINGS:
                            intent = createIntent(activity, SettingsActivity_.class);
                            break;
                        case GUIDES:
                            intent = createIntent(activity, GuideIndexActivity_.class);
                            break;
                        case SUPPORT:
                            intent = createIntent(activity, SupportActivity_.class);
                            break;
                        case PAIR_NEW_DEVICE: {
                            // show the remove bond dialog
                            RemoveBondDialogFactory.createRemoveBondDialog(activity);

                            // track button press
                            SideMenuAnalytics.trackPairNewButton();

                            // No activity is started for this entry; only the dialog and the
                            // tracking happen.
                            intent = null;
                            break;
                        }
                        // Entries without a case start nothing and only close the drawer.
                        default:
                            intent = null;
                    }

                    // The drawer closes for every non-null item, including items that start
                    // nothing.
                    if (result.isDrawerOpen()) {
                        result.closeDrawer();
                    }

                    if (intent != null) {
                        activity.startActivity(intent);

                        // Only Settings and Support finish after starting another screen. A tap
                        // that yields no intent, such as their own entry, never finishes them.
                        if (activity instanceof SettingsActivity_ || activity instanceof SupportActivity_) {
                            activity.finish();
                        }
                    }
                }
                // Returns true for every click, null items included.
                return true;
            }
        });

        result.setSelection(position);
        return result;
    }

    /**
     * Compares simple class names, so an activity whose class has the target's simple name gets
     * null instead of a second copy of itself. Otherwise the intent carries
     * FLAG_ACTIVITY_NO_ANIMATION, so the switch plays no transition.
     */
    private static Intent createIntent(Activity activity, Class<?> target) {
        if (activity.getClass().getSimpleName().equals(target.getSimpleName())) {
            return null;
        }

        Intent intent = new Intent(activity, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * Walks indices 0 to values().length - 1 through fromIndex, so the drawer order follows each
     * entry's index, and every index in that range must map to an entry.
     */
    private static com.mikepenz.materialdrawer.model.interfaces.IDrawerItem[] createMenuItems(Activity activity) {
        List itemList = new ArrayList<>();

        for (int i = 0; i < DrawerMenuItem.values().length; i++) {
            DrawerMenuItem menuItem = DrawerMenuItem.fromIndex(i);

            // Tinting is enabled, so the icon resource is recolored with ue_green rather than
            // drawn in its own colors.
            com.mikepenz.materialdrawer.model.PrimaryDrawerItem item = (com.mikepenz.materialdrawer.model.PrimaryDrawerItem) new com.mikepenz.materialdrawer.model.PrimaryDrawerItem()
                    .withName(activity.getString(menuItem.getTitleResId()))
                    .withIcon(menuItem.getIconResId())
                    .withIconTintingEnabled(true)
                    .withIconColorRes(R.color.ue_green)
                    .withIdentifier(menuItem.getIndex());

            // The item's identifier is its DrawerMenuItem index, which the click handler depends on.
            itemList.add(item.withSelectable(false));
        }

        // Passing a presized array lets toArray fill it and return an IDrawerItem[] rather than
        // Object[]; the raw List makes the cast necessary.
        com.mikepenz.materialdrawer.model.interfaces.IDrawerItem[] items = new com.mikepenz.materialdrawer.model.interfaces.IDrawerItem[itemList.size()];
        return (com.mikepenz.materialdrawer.model.interfaces.IDrawerItem[]) itemList.toArray(items);
    }
}
