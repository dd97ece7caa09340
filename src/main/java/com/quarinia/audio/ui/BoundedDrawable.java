/*
 * Draws a resource drawable into the rectangle held by LayoutBounds.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class BoundedDrawable extends LayoutBounds {

    private Drawable drawable;

    public BoundedDrawable(Context context, int resId) {
        drawable = ContextCompat.getDrawable(context, resId);
    }

    public void draw(Canvas canvas) {
        // The bounds are copied on each draw, so setter changes take effect the next time it is
        // drawn.
        Rect rect = new Rect(left, top, right, bottom);
        drawable.setBounds(rect);
        drawable.draw(canvas);
    }
}
