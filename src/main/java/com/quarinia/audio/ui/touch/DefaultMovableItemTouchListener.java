/*
 * Routes both the per-move and the release callbacks of the drag base into a single onMoveStep,
 * with release false for moves and true for the release, and allows every position inside the
 * clamp box.
 */
package com.quarinia.audio.ui.touch;

import android.view.View;

@SuppressWarnings("WeakerAccess")
public abstract class DefaultMovableItemTouchListener extends AbstractMovableItemTouchListener {

    public DefaultMovableItemTouchListener(int minX, int maxX, int minY, int maxY) {
        super(minX, maxX, minY, maxY);
    }

    /**
     * Called after each applied move, and once per release except after a tap on a locked item.
     */
    protected abstract void onMoveStep(float translationX, float translationY, boolean release);

    @Override
    protected void onMoved(float translationX, float translationY) {

        onMoveStep(translationX, translationY, false);
    }

    @Override
    protected void onReleased(float translationX, float translationY) {

        onMoveStep(translationX, translationY, true);
    }

    @Override
    protected boolean canMoveTo(View v, float translationX, float translationY) {

        return true;
    }
}
