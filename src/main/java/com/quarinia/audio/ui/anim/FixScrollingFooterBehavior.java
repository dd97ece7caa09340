package com.quarinia.audio.ui.anim;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Scrolling content behavior that also pads the child's bottom by the app bar's remaining visible
 * scroll range, so a footer is not pushed off screen.
 */
public class FixScrollingFooterBehavior extends AppBarLayout.ScrollingViewBehavior {

    private AppBarLayout appBarLayout;

    public FixScrollingFooterBehavior() {
        super();
    }

    public FixScrollingFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The first dependency seen is cached and reused on later calls.
        if (appBarLayout == null) {
            appBarLayout = (AppBarLayout) dependency;
        }

        boolean offsetChanged = super.onDependentViewChanged(parent, child, dependency);

        // Amount by which the app bar still pushes the content down
        int topOffset = computeOffset(appBarLayout);
        // Padding is only touched when it differs, avoiding a layout request on every dependent
        // change.
        boolean paddingChanged = topOffset != child.getPaddingBottom();

        if (paddingChanged) {
            // Add padding to the bottom of the footer
            child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), topOffset);
            child.requestLayout();
        }

        // Reports a change if either the base offset or the padding moved, so the coordinator
        // relayouts.
        return paddingChanged || offsetChanged;
    }

    private int computeOffset(AppBarLayout appBarLayout) {
        // Part of the scroll range that has not been scrolled away yet
        return appBarLayout.getTotalScrollRange() + appBarLayout.getTop();
    }
}
