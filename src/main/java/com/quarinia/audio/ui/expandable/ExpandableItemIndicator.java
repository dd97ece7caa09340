/*
 * Draws a chevron as a round-capped dark grey stroke and flips it by rotating the whole view: 0
 * degrees when collapsed, 180 when expanded, either at once or over 200 ms.
 */
package com.quarinia.audio.ui.expandable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The arrow of an expandable group row: it points down while collapsed and up while expanded.
 */
public class ExpandableItemIndicator extends View {

    private static final long ANIMATION_DURATION_MS = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();

    public ExpandableItemIndicator(Context context) {
        this(context, null);
    }

    public ExpandableItemIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.STROKE);
        // The width is 3 density-independent pixels, so at density 2.0 the stroke is 6 px wide.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setExpandedState(boolean isExpanded, boolean animate) {
        float rotation = isExpanded ? 180f : 0f;
        // Cancels any running rotation first, so an old animation cannot finish later and
        // overwrite an instant setRotation or a newer target.
        animate().cancel();
        if (animate) {
            animate().rotation(rotation).setDuration(ANIMATION_DURATION_MS);
        } else {
            setRotation(rotation);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // The reused path is rebuilt from the current size on every draw. For a 40x40 view the
        // points are (10,15), (20,25) and (30,15), a V pointing down.
        arrow.reset();
        arrow.moveTo(w * 0.25f, h * 0.375f);
        arrow.lineTo(w * 0.5f, h * 0.625f);
        arrow.lineTo(w * 0.75f, h * 0.375f);
        canvas.drawPath(arrow, paint);
    }
}
