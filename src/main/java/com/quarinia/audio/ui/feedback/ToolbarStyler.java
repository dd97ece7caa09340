/*
 * Turns a Toolbar into an activity's support action bar with a white back arrow and a navigation
 * handler. style and styleWithTitle both end in applyStyle. Their default handler logs, hides the
 * keyboard and finishes the activity, calling EqAnalytics.trackBackButton first only when the
 * activity is an EqualizerActivity.
 */
package com.quarinia.audio.ui.feedback;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.quarinia.audio.controller.EqualizerActivity;
import com.quarinia.audio.util.AndroidUtils;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.analytics.EqAnalytics;
import com.quarinia.audio.R;

public class ToolbarStyler {

    // Style the toolbar with a white back arrow
    public static void style(final AppCompatActivity activity, final Toolbar toolbar) {
        styleWithTitle(activity, toolbar, null);
    }

    public static void styleWithTitle(final AppCompatActivity activity, final Toolbar toolbar, String title) {
        applyStyle(activity, toolbar, title, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity instanceof EqualizerActivity) {
                    EqAnalytics.trackBackButton(activity);
                }
                Logger.debug("ToolbarStyler", "Navigation.OnBackClick");
                AndroidUtils.hideKeyboard(activity);
                activity.finish();
            }
        });
    }

    public static void applyStyle( AppCompatActivity activity, Toolbar toolbar, String title, View.OnClickListener onClickListener) {
        // A null title leaves whatever title the toolbar already has.
        if (title != null) {
            toolbar.setTitle(title);
        }
        // This must come before every getSupportActionBar call below, because those calls read the
        // bar installed here.
        activity.setSupportActionBar(toolbar);
        assert (activity.getSupportActionBar() != null);
        Drawable upArrow = ContextCompat.getDrawable(activity, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // SRC_ATOP keeps the arrow's shape and alpha but paints it white.
        upArrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        activity.getSupportActionBar().setHomeAsUpIndicator(upArrow);

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Set last so that this listener, rather than one installed during setSupportActionBar,
        // handles taps on the arrow.
        toolbar.setNavigationOnClickListener(onClickListener);
    }
}
