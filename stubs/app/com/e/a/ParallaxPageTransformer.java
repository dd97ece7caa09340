// Stand-in for an unidentified parallax page transformer (not served by any Maven registry
// here); written for this app.
package com.e.a;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Moves the child view with the given id at half the speed of its page, so it lags behind as
 * the pager scrolls. Pages without that view are left as they are.
 */
public class ParallaxPageTransformer implements ViewPager.PageTransformer {
    private static final float SPEED = 0.5f;

    private final int viewId;

    public ParallaxPageTransformer(int viewId) {
        this.viewId = viewId;
    }

    @Override
    public void transformPage(View page, float position) {
        View view = page.findViewById(viewId);
        if (view == null) {
            return;
        }
        if (position > -1 && position < 1) {
            view.setTranslationX(-position * page.getWidth() * SPEED);
        }
    }
}
