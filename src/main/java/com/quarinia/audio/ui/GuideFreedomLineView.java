/*
 * Draws one of five fixed guide shapes in green inside the padded area. Four are bracket-like
 * lines that end in a small ring at the lower left or lower right; the fifth is two rings joined
 * by a curve. The shape is chosen by the style attribute, which is read once at construction.
 * Sizes are given in dp and converted to pixels on every draw, so the shapes follow the padding
 * and the view size.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.quarinia.audio.R;

public class GuideFreedomLineView extends View {

    /**
     * One dp converted to pixels. It is used both as the thickness of every filled bar and as the
     * ring stroke width.
     */
    private int strokeWidth;
    /**
     * Selects the shape drawn in onDraw. It stays 0 when no attributes are given or the attribute
     * is absent, and values outside 0 to 4 draw nothing.
     */
    private int style;
    private Paint paint;

    public GuideFreedomLineView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public GuideFreedomLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public GuideFreedomLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        strokeWidth = dpToPx(1);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.ue_green));

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.GuideFreedomLineView, 0, 0);

            // Index 0 is the first attribute of the GuideFreedomLineView styleable; its int value
            // becomes the style.
            if (a.hasValue(0)) {
                style = a.getInt(0, 0);
            }
            a.recycle();
        }
    }

    /**
     * Converts using the display density and truncates toward zero: at density 2.0, 15dp gives
     * 30px, and at density 1.5, 1dp gives 1px.
     */
    public int dpToPx(float dp) {
        Resources r = getResources();
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, r.getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /*
        x, y = origin
        dx = padding start
        dt = padding top
         */
        int x = getPaddingStart(); //x- / dx
        int y = getPaddingTop(); //y- / dt
        int width = getWidth();
        int height = getHeight();
        int realWidth = width - getPaddingEnd() - x;
        int realHeight = height - getPaddingBottom() - y;

        // Styles 0 and 2 draw the same shape: a short top bar, a vertical bar 6dp in from the
        // right, a bottom bar running back left, and a ring at the lower left.
        if (style == 0) {
            // right.
            int x0 = x + realWidth - dpToPx(15);
            int x1 = x + realWidth - dpToPx(6);
            int y0 = y;
            int y1 = y + strokeWidth;

            canvas.drawRect(x0, y0, x1, y1, paint);

            x0 = x + realWidth - dpToPx(6);
            x1 = x + realWidth - dpToPx(6) + strokeWidth;
            y0 = y;
            y1 = y + realHeight - dpToPx(2);

            canvas.drawRect(x0, y0, x1, y1, paint);

            // Starts 4dp plus one stroke in from the left, which is where the ring's right side
            // lies (its center is 2dp plus a stroke in, with a radius of 2dp).
            x0 = x + dpToPx(4) + strokeWidth;
            x1 = x + realWidth - dpToPx(6);
            y0 = y + realHeight - strokeWidth - dpToPx(2);
            y1 = y + realHeight - dpToPx(2);

            canvas.drawRect(x0, y0, x1, y1, paint);

            // Centering the ring 2dp plus one stroke in keeps its outer edge inside the padding.
            // At density 1 the center is x+3, with radius 2 and a 1px stroke, so the outer edge is
            // at x+0.5.
            int xCircle = x + dpToPx(2) + strokeWidth;
            int yCircle = y + realHeight - dpToPx(2) - strokeWidth;
            int radiusCircle = dpToPx(2);

            // Rings are outlined, so the paint switches to STROKE here and returns to FILL
            // afterwards for the bars of the next draw.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(xCircle, yCircle, radiusCircle, paint);
            paint.setStyle(Paint.Style.FILL);

        } else if (style == 1) {
            // left
            int x0 = x;
            // Style 1 mirrors style 0: the bars hug the left edge, the bottom bar stops 4dp short
            // of the right, and the ring sits at the lower right.
            int x1 = x + dpToPx(6);
            int y0 = y;
            int y1 = y + strokeWidth;

            canvas.drawRect(x0, y0, x1, y1, paint);

            x0 = x;
            x1 = x + strokeWidth;
            y0 = y;
            y1 = y + realHeight - dpToPx(2);

            canvas.drawRect(x0, y0, x1, y1, paint);

            x0 = x;
            x1 = x + realWidth - dpToPx(4);
            y0 = y + realHeight - strokeWidth - dpToPx(2);
            y1 = y + realHeight - dpToPx(2);

            canvas.drawRect(x0, y0, x1, y1, paint);

            int xCircle = x + realWidth - dpToPx(2) - strokeWidth;
            int yCircle = y + realHeight - dpToPx(2) - strokeWidth;
            int radiusCircle = dpToPx(2);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(xCircle, yCircle, radiusCircle, paint);
            paint.setStyle(Paint.Style.FILL);

        } else if (style == 2) {
            // right
            int x0 = x + realWidth - dpToPx(15);
            int x1 = x + realWidth - dpToPx(6);
            int y0 = y;
            int y1 = y + strokeWidth;

            canvas.drawRect(x0, y0, x1, y1, paint);

            x0 = x + realWidth - dpToPx(6);
            x1 = x + realWidth - dpToPx(6) + strokeWidth;
            y0 = y;
            y1 = y + realHeight - dpToPx(2);

            canvas.drawRect(x0, y0, x1, y1, paint);

            x0 = x + dpToPx(4) + strokeWidth;
            x1 = x + realWidth - dpToPx(6);
            y0 = y + realHeight - strokeWidth - dpToPx(2);
            y1 = y + realHeight - dpToPx(2);

            canvas.drawRect(x0, y0, x1, y1, paint);

            int xCircle = x + dpToPx(2) + strokeWidth;
            int yCircle = y + realHeight - dpToPx(2) - strokeWidth;
            int radiusCircle = dpToPx(2);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(xCircle, yCircle, radiusCircle, paint);
            paint.setStyle(Paint.Style.FILL);

        } else if (style == 3) {
            // right no top.
            int x0 = x + realWidth - dpToPx(6);
            // Style 3 differs from style 0 only in its top bar. That bar runs from the vertical
            // bar to the right edge instead of reaching left.
            int x1 = x + realWidth;
            int y0 = y;
            int y1 = y + strokeWidth;

            canvas.drawRect(x0, y0, x1, y1, paint);

            x0 = x + realWidth - dpToPx(6);
            x1 = x + realWidth - dpToPx(6) + strokeWidth;
            y0 = y;
            y1 = y + realHeight - dpToPx(2);


            canvas.drawRect(x0, y0, x1, y1, paint);

            x0 = x + dpToPx(4) + strokeWidth;
            x1 = x + realWidth - dpToPx(6);
            y0 = y + realHeight - strokeWidth - dpToPx(2);
            y1 = y + realHeight - dpToPx(2);

            canvas.drawRect(x0, y0, x1, y1, paint);

            int xCircle = x + dpToPx(2) + strokeWidth;
            int yCircle = y + realHeight - dpToPx(2) - strokeWidth;
            int radiusCircle = dpToPx(2);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(xCircle, yCircle, radiusCircle, paint);
            paint.setStyle(Paint.Style.FILL);

        } else if (style == 4) {
            //Start node
            //x- top left, y- top left
            int x0 = x + dpToPx(2) + strokeWidth;
            // Style 4 places one ring at the top left and another at the bottom right, each inset
            // 2dp plus a stroke like the other rings.
            int y0 = y + dpToPx(2) + strokeWidth;
            int radiusCircle = dpToPx(2);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(x0, y0, radiusCircle, paint);

            //End node
            //x- bottom right, y- bottom right
            int xCircle = x + realWidth - dpToPx(2) - strokeWidth;
            int yCircle = y + realHeight - dpToPx(2) - strokeWidth;
            int radiusCircle1 = dpToPx(2);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(xCircle, yCircle, radiusCircle1, paint);

            // Draw quad line between the two nodes
            int xStart = x + dpToPx(4) + strokeWidth;
            int yStart = y + dpToPx(2) + strokeWidth;
            int xEnd = (x + realWidth - dpToPx(4)) - strokeWidth;
            int yEnd = y + realHeight - dpToPx(2) - strokeWidth;

            Path myPath = new Path();
            myPath.moveTo(xStart, yStart);

            // control point offsets from the end point
            float xMidPoint = (xEnd - xStart) * .8f;
            // The control point sits 80% of the horizontal span left of the end and 20% of the
            // vertical span above it. From (10, 5) to (110, 55) it is (30, 45), so the curve drops
            // steeply first and then flattens.
            float yMidPoint = (yEnd - yStart) * .2f;

            myPath.quadTo(xEnd - xMidPoint, yEnd - yMidPoint, xEnd, yEnd); // use the quad curve
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The paint is still in STROKE mode from the rings, so the path is drawn as a line
            // with round ends rather than filled.
            canvas.drawPath(myPath, paint);
        }
    }
}
