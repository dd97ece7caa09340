package com.quarinia.audio.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.quarinia.audio.content.MenuItem2;
import com.quarinia.audio.controller.DashboardActivity_;
import com.quarinia.audio.controller.GuideIndexActivity_;
import com.quarinia.audio.controller.SettingsActivity_;
import com.quarinia.audio.controller.SupportActivity_;
import com.quarinia.audio.ui.RemoveBondDialogFactory;
import com.quarinia.audio.analytics.SideMenuAnalytics;
import com.logitech.ue.uecustom.R;
import com.mikepenz.materialdrawer.c_2;
import com.mikepenz.materialdrawer.d_2;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFactory {
    private static final String TAG = "g";

    /**
     * Builds the side drawer with one item per MenuItem2 and selects the item at position.
     */
    public static c_2 create(final Activity activity, Toolbar toolbar, final int position) {

        final com.mikepenz.materialdrawer.a_2 headerResult = new com.mikepenz.materialdrawer.b_2()
                .a(activity)
                .a(R.drawable.bg_navigation_header_gradient)
                .a(new com.mikepenz.materialdrawer.d.a.b_2[]{
                        new com.mikepenz.materialdrawer.d.i()
                                .a(activity.getResources().getDrawable(R.drawable.ic_avatar_sidenav))
                })
                .a(false)
                .a();

        c_2 result = new d_2()
                .a(activity)
                .a(toolbar)
                .a(headerResult)
                .b(true)
                .a(true)
                .a(createMenuItems(activity))
                .a(new c_2.c() {
                    @Override
                    public void a(View view, float slideOffset) {
                    }

                    @Override
                    public void a(View drawerView) {
                        // Opening and closing the drawer are tracked separately for analytics.
                        SideMenuAnalytics.trackSideMenu(true);
                    }

                    @Override
                    public void b(View drawerView) {
                        SideMenuAnalytics.trackSideMenu(false);
                    }
                }).e();

        result.a(new c_2.a_2() {
            @Override
            public boolean a(View view, int position, com.mikepenz.materialdrawer.d.a.a_2 menuItem) {
                if (menuItem != null) {
                    final Intent intent;

                    // Each item's identifier was set to its MenuItem2 index in createMenuItems, so
                    // the cast back to int maps it to the entry.
                    switch (MenuItem2.fromIndex((int) menuItem.d())) {
                        case DASHBOARD:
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
                        // This item opens a dialog instead of navigating.
                        case PAIR_NEW_DEVICE: {
                            // show the remove bond dialog
                            RemoveBondDialogFactory.createRemoveBondDialog(activity);

                            // track button press
                            SideMenuAnalytics.trackPairNewButton();

                            intent = null;
                            break;
                        }
                        default:
                            intent = null;
                    }

                    // The drawer closes before any navigation happens.
                    if (result.c()) {
                        result.b();
                    }

                    if (intent != null) {
                        activity.startActivity(intent);

                        // Leaving these screens finishes them so they do not stay on the back
                        // stack.
                        if (activity instanceof SettingsActivity_ || activity instanceof SupportActivity_) {
                            activity.finish();
                        }
                    }
                }
                // Returns true for every click, including when menuItem is null.
                return true;
            }
        });

        // The selection is set after the listener is attached.
        result.b(position);
        return result;
    }

    private static Intent createIntent(Activity activity, Class<?> target) {
        // Comparing simple names matches generated subclasses whose names are identical. Selecting
        // the current screen gives null, so nothing is started.
        if (activity.getClass().getSimpleName().equals(target.getSimpleName())) {
            return null;
        }

        Intent intent = new Intent(activity, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    private static com.mikepenz.materialdrawer.d.a.a_2[] createMenuItems(Activity activity) {
        List itemList = new ArrayList<>();

        // Relies on fromIndex covering 0..values().length-1 without gaps.
        for (int i = 0; i < MenuItem2.values().length; i++) {
            MenuItem2 menuItem = MenuItem2.fromIndex(i);

            com.mikepenz.materialdrawer.d.h item = (com.mikepenz.materialdrawer.d.h) new com.mikepenz.materialdrawer.d.h()
                    .a(activity.getString(menuItem.getTitleResId()))
                    .a(menuItem.getIconResId())
                    .e(true)
                    .b(R.color.ue_green)
                    .a((long) menuItem.getIndex());

            // The item's identifier is its MenuItem2 index, which the click handler depends on.
            itemList.add(item.d(false));
        }

        com.mikepenz.materialdrawer.d.a.a_2[] items = new com.mikepenz.materialdrawer.d.a.a_2[itemList.size()];
        return (com.mikepenz.materialdrawer.d.a.a_2[]) itemList.toArray(items);
    }
}
