/*
 * Hosts the equalizer screen: it styles the toolbar, places an EqualizerFragment in its container,
 * and reports screen hits and rotations to analytics. onResume stores the current orientation,
 * onSaveInstanceState records whether the orientation differs at save time, and
 * onRestoreInstanceState reports a rotation when that flag is set.
 */
package com.quarinia.audio.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.ui.BottomSheetMenu;
import com.quarinia.audio.ui.feedback.ToolbarStyler;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.analytics.AnalyticsTracker;
import com.quarinia.audio.analytics.EqAnalytics;
import com.quarinia.audio.R;

public class EqualizerActivity extends BaseAudioActivity {
    ViewGroup rootView;
    Toolbar toolbar;
    FrameLayout fragmentContainer;
    BottomSheetMenu saveMenu;
    UserPreset userPreset;
    private EqualizerFragment equalizerFragment;
    /**
     * -1 matches no orientation the configuration reports, so a save before the first onResume
     * counts as a change.
     */
    private int previousOrientation = -1;

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent, so later getIntent calls return the newest one.
        setIntent(intent);
    }

    void initViews() {
        Logger.debug("EqualizerActivity", "initViews");
        ToolbarStyler.style(EqualizerActivity.this, toolbar);

        // Runs only when the layout has the container and no fragment is held yet; a fragment
        // already in the container is reused through reinit, otherwise a new one is built from
        // userPreset, and either way replace puts it in the container.
        if (fragmentContainer != null && equalizerFragment == null) {
            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            equalizerFragment = (EqualizerFragment) getSupportFragmentManager().findFragmentById(R.id.equalizer_fragment_framelayout);
            Logger.debug("EqualizerActivity", "initViews - found mEqualizerFragment: " + equalizerFragment);
            initEqualizerFragment();
            transaction.replace(R.id.equalizer_fragment_framelayout, equalizerFragment);
            transaction.commit();
        }

        AnalyticsTracker.sendScreenHit("EQ");
    }

    private void initEqualizerFragment() {
        if (equalizerFragment == null) {
            equalizerFragment = EqualizerFragment.newInstance(userPreset, toolbar, saveMenu);
        } else {
            equalizerFragment.reinit(toolbar, saveMenu);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stored on every resume, so the comparison at save time is against the orientation at the
        // latest resume.
        previousOrientation = getResources().getConfiguration().orientation;
        Logger.debug("EqualizerActivity", "onResume setting orientation to: " + previousOrientation);
    }

    @Override
    public View getSnackbarView() {
        if (equalizerFragment != null) {
            // The fragment's snackbar view takes precedence, and rootView is used only while no
            // fragment is held.
            return equalizerFragment.getSnackbarView();
        }
        return rootView;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        int currentOrientation = getResources().getConfiguration().orientation;
        Logger.debug("EqualizerActivity", "onSaveInstanceState previous orientation: " + previousOrientation);
        Logger.debug("EqualizerActivity", "onSaveInstanceState current orientation: " + currentOrientation);
        // Example: resumed in portrait and then rotated to landscape, the save sees a different
        // orientation and stores true, and the recreated activity tracks one rotation.
        outState.putBoolean("orientationChange", currentOrientation != previousOrientation);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The flag defaults to false when the key is absent.
        boolean orientationChange = savedInstanceState.getBoolean("orientationChange", false);
        if (orientationChange) {
            EqAnalytics.trackRotation(this);
        }
    }
}
