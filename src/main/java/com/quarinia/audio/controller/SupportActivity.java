/*
 * Sets up the support screen: a toolbar titled with the support string becomes the action bar, the
 * navigation drawer is built for the support item's index, and a "Support" screen hit goes to
 * analytics. Snackbars are shown on the coordinator layout.
 */
package com.quarinia.audio.controller;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.quarinia.audio.analytics.AnalyticsTracker;
import com.quarinia.audio.content.DrawerMenuItem;
import com.quarinia.audio.util.NavigationDrawerFactory;
import com.quarinia.audio.R;

/**
 * Hosts the support fragment under the toolbar, with the side drawer.
 */
public class SupportActivity extends BaseAudioActivity {

    CoordinatorLayout coordinatorLayout;

    void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_item_support);
        setSupportActionBar(toolbar);
        NavigationDrawerFactory.create(this, toolbar, DrawerMenuItem.SUPPORT.getIndex());
        AnalyticsTracker.sendScreenHit("Support");
    }

    @Override
    public View getSnackbarView() {
        return coordinatorLayout;
    }
}
