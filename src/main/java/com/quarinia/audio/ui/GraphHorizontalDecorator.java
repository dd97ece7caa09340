/*
 * Draws thin horizontal grid lines across the rectangle inherited from LayoutBounds (left, top,
 * right, bottom), using the pattern chosen by setLinearMode. Linear mode draws 51 evenly spaced
 * lines. The default logarithmic mode mirrors its lines about the vertical middle, with spacing
 * that shrinks toward the top and bottom edges. The bounds must be set before drawDecoration runs.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.quarinia.audio.R;

/**
 * Draws the horizontal decorator lines of a graph
 */
public class GraphHorizontalDecorator extends LayoutBounds {

    /**
     * Each line is a filled rectangle this many pixels tall, starting at its y.
     */
    private int lineThickness = 1;

    private float minValue = 10.0f;
    private float maxValue = 100.0f;
    /**
     * Computed once from the defaults above (90) and never updated, because this class has no
     * setter for the min or max value.
     */
    private float valueRange = maxValue - minValue;
    private boolean linearMode = false;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphHorizontalDecorator(Context context) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.graph_horizontal_decorator_line_color));
    }

    public void setLinearMode(boolean linearMode) {
        this.linearMode = linearMode;
    }

    public void drawDecoration(Canvas canvas) {
        if (linearMode) {
            drawLinear(canvas);
            return;
        }
        drawLogarithmic(canvas);
    }

    private void drawLinear(Canvas canvas) {
        int yRange = bottom - top;
        // Fifty equal steps from top to bottom; the step is fractional, so a graph under 50px
        // still spreads its lines.
        float step = yRange / 50f;
        // With i from 0 to 50 there are 51 lines, one on the top edge and one on the bottom edge;
        // for a 200px range the step is 4 and the lines fall at top+0, 4, …, 200.
        for (int i = 0; i <= 50; i++) {
            int y = top + (int) (step * i);
            canvas.drawRect(left, y, right, y + lineThickness, paint);
        }
    }

    private void drawLogarithmic(Canvas canvas) {
        // The largest value maps to middleY, and smaller values move toward top. Values run from
        // 100 down by /1.15 while above 10, which gives 17 values (100/1.15^16 ≈ 10.7, and the
        // next value is ≈ 9.3).
        int middleY = top + (bottom - top) / 2;
        float middleToMaxRange = middleY - top;
        float valueShifting = 1.15f; // divisor between consecutive line values
        for (float value = maxValue; value > minValue; value /= valueShifting) {
            // Example with top=0 and bottom=200: middleY=100 and value 86.96 gives ratio
            // 76.96*100/90 ≈ 85.5, which draws at y=85 and at the mirrored y=|100-85.5|+100 → 114.
            float ratio = (value - minValue) * middleToMaxRange / valueRange;
            int y;
            y = (int) (ratio + top);
            canvas.drawRect(left, y, right, y + lineThickness, paint);
            // mirror the line below the middle
            y = (int) Math.abs(middleY - (ratio + top)) + middleY;
            canvas.drawRect(left, y, right, y + lineThickness, paint);
        }
    }
}
