package com.quarinia.audio.controller;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.quarinia.audio.analytics.AnalyticsTracker;
import com.quarinia.audio.content.DrawerMenuItem;
import com.quarinia.audio.util.NavigationDrawerFactory;
import com.quarinia.audio.R;

/**
 * Hosts the settings fragment under the toolbar, with the side drawer.
 */
public class SettingsActivity extends BaseAudioActivity {

    CoordinatorLayout coordinatorLayout;

    void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_item_settings);
        setSupportActionBar(toolbar);
        NavigationDrawerFactory.create(this, toolbar, DrawerMenuItem.SETTINGS.getIndex());
        AnalyticsTracker.sendScreenHit("Settings");
    }

    @Override
    public View getSnackbarView() {
        return coordinatorLayout;
    }
}
