package com.quarinia.audio.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quarinia.audio.ui.graph.LinePoint;
import com.quarinia.audio.ui.touch.DefaultMovableItemTouchListener;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

/**
 * Draggable dot used by the Q editor of the graph.
 */
public class GraphQEditorDotView
    extends ImageView {


    /** Movement listener. */
    private OnDotMovedListener moveListener;

    /** Touch listener for dragging. */
    private DefaultMovableItemTouchListener dragListener;

    /** Minimum allowed Y-position for the dot to stay in bounds. */
    private int minY;

    /** Maximum allowed Y-position for the dot to stay in bounds. */
    private int maxY;

    /**
     * A callback method that gets triggered whenever
     * the coordinates of this {@link GraphQEditorDotView} changes.
     */
    public interface OnDotMovedListener {

        /**
         * Invoked when the dot changes it's coordinates.
         *
         * @param newX
         *     The next x-coordinate in the graph.
         * @param newY
         *     The next y-coordinate in the graph.
         * @param finished
         *     True if this is the final location or not.
         */
        void onDotMoved(int newX, int newY, boolean finished);
    }

    /**
     * Instantiates a new GraphQEditorDotView.
     *
     * @param context
     *         The Context the view is running in, through which it can
     *         access the current theme, resources, etc.
     */
    public GraphQEditorDotView(Context context) {
        super(context);
        init();
    }

    /**
     * Instantiates a new GraphQEditorDotView from an XML file.
     *
     * @param context
     *          The Context the view is running in, through which it can
     *          access the current theme, resources, etc.
     * @param attrs
     *          The attributes of the XML tag that is inflating the view.
     */
    public GraphQEditorDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Instantiates a new GraphQEditorDotView from an XML file.
     *
     * @param context
     *          The Context the view is running in, through which it can
     *          access the current theme, resources, etc.
     * @param attrs
     *          The attributes of the XML tag that is inflating the view.
     */
    public GraphQEditorDotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Configures drag behavior for the view.
     *
     * @param leftBound
     *     The left x-bound.
     * @param rightBound
     *     The right x-bound.
     * @param lowerY
     *     The lower y-bound.
     * @param upperY
     *     The upper y-bound.
     *
     * @see #toViewX(float)
     * @see #toViewY(float)
     */
    public void setBounds(int leftBound, int rightBound,
                          int lowerY, int upperY) {

        // Convert parameters to translations relative to the view's center
        final int left = (int) toViewX(leftBound);
        final int right = (int) toViewX(rightBound);
        this.minY = (int) toViewY(lowerY);
        this.maxY = (int) toViewY(upperY);

        // Initialize and set the touch listener
        this.dragListener = new EditorDragListener(left, right, this.minY, this.maxY);
        setOnTouchListener(dragListener);
    }

    /**
     * Translates the view to the coordinates using the anchor point
     * at the center of the view.
     *
     * @param x
     *     Next x-axis coordinate.
     * @param y
     *     Next y-axis coordinate.
     *
     * @see #getTranslationX()
     * @see #getTranslationY()
     */
    public void setPosition(float x, float y) {
        // Coordinates are truncated to int before conversion; e.g. 150.7 with left 100 and width
        // 40 gives 30.
        setTranslationX(toViewX((int) x));
        setTranslationY(toViewY((int) y));
    }

    /**
     * Gets the minimum-y value for this dot.
     *
     * @return
     *      The value as a translation.
     */
    public int getMinY() {
        return minY;
    }

    /**
     * Gets the maximum-y value for this dot.
     *
     * @return
     *      The value as a translation.
     */
    public int getMaxY() {
        return maxY;
    }

    /**
     * Converts an absolute x-coordinate to a translation
     * relative to the view's center.
     *
     * @param value
     *     The x-coordinate.
     *
     * @return
     *      The converted x-coordinate.
     */
    private float toViewX(float value) {
        // Integer half width; an odd width of 41 uses 20.
        int x = (int) value - getLeft() - (getWidth() / 2);
        return x;
    }

    /**
     * Converts an absolute y-coordinate to a translation
     * relative to the view's center.
     *
     * @param value
     *     The y-coordinate.
     *
     * @return
     *      The converted y-coordinate.
     */
    private float toViewY(float value) {
        int y = (int) value - getTop() - (getHeight() / 2);
        return y;
    }

    /**
     * Converts from view's x-coordinate
     * system to absolute x-axis values.
     *
     * @param value
     *      Current x-value.
     * @return
     *      Next x-value set in the containing coordinate system.
     */
    private float fromViewX(float value) {
        // Inverse of toViewX apart from its truncation.
        return value + getLeft() + (getWidth() / 2);
    }

    /**
     * Converts from view's y-coordinate
     * system to absolute y-axis values.
     *
     * @param value
     *      Current y-value.
     * @return
     *      Next y-value set in the containing coordinate system.
     */
    private float fromViewY(float value) {
        return value + getTop() + (getHeight() / 2);
    }

    public void setOnMoveListener(OnDotMovedListener listener) {
        this.moveListener = listener;
    }

    public LinePoint getPoint() {

        // Get the calculated x-y values
        final float x = fromViewX(getTranslationX());
        // Reverses setPosition to give the dot center in the parent's coordinates.
        final float y = fromViewY(getTranslationY());

        // Return the custom point
        return new LinePoint(x, y);
    }

    /**
     * Initializes custom attributes for this view.
     */
    private void init() {
        Drawable dotDrawable = ContextCompat.getDrawable(getContext(), R.drawable.graph_q_editor_dot);
        setImageDrawable(dotDrawable);
        // Equal padding keeps the drawable centered for the center-based conversions.
        int padding = getResources().getDimensionPixelSize(R.dimen.graph_q_editor_dot_padding);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * A listener for touch events of this {@link GraphQEditorDotView}.
     */
    private class EditorDragListener extends DefaultMovableItemTouchListener {

        /**
         * Instantiates a new EQ editor drag listener.
         *
         * @param leftBound
         *    The left x-bound.
         * @param rightBound
         *    The right x-bound.
         * @param lowerY
         *    The lower y-bound.
         * @param upperY
         *    The upper y-bound.
         */
        public EditorDragListener(int leftBound, int rightBound, int lowerY, int upperY) {
            super(leftBound, rightBound, lowerY, upperY);
        }

        /**
         * {@inheritDoc}.
         *
         * @param newX
         *      {@inheritDoc}.
         * @param newY
         *      {@inheritDoc}.
         * @param finished
         *      {@inheritDoc}.
         */
        @Override
        protected void onMoveStep(float newX, float newY, boolean finished) {
            // Moves go unreported until setOnMoveListener is called.
            if (moveListener != null) {

                // Convert from view's units
                final float newViewX = fromViewX(newX);
                final float newViewY = fromViewY(newY);

                Logger.debug("GraphQEditorDotView", "onMove(" + newViewX + ", " + newViewY + ", " + finished + ")");

                // Trigger the callback
                moveListener.onDotMoved((int) newViewX, (int) newViewY, finished);
            }
        }
    }
}
