package com.quarinia.audio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quarinia.audio.ui.anim.AnimatedDotDrawable;
import com.quarinia.audio.ui.graph.LinePoint;
import com.quarinia.audio.ui.touch.GraphDotTouchListener;
import com.quarinia.audio.R;

/**
 * A dot on the graph, placed at the coordinates of
 * a {@link com.quarinia.audio.ui.graph.LinePoint}, that can be dragged.
 *
 * @see com.quarinia.audio.ui.graph.LinePoint
 */
public class GraphDotView
    extends ImageView {

    /** Custom drawable holding the actual dot image. */
    private AnimatedDotDrawable dotDrawable;

    /** Touch listener for movable dots. */
    private GraphDotTouchListener dragListener;

    /** Flag that stores the animation state. */
    private boolean animating = false;

    /** Flag that indicates if the touch-listener has been attached. */
    private boolean touchListenerSet = false;

    /** A listener that captures movement position of the dot. */
    private OnLocationChangedListener locationListener;

    /** Minimum allowed Y-position for the dot to stay in bounds. */
    private int minY;

    /** Maximum allowed Y-position for the dot to stay in bounds. */
    private int maxY;

    /**
     * An interface with callback methods triggered when
     * a dot location changes.
     */
    public interface OnLocationChangedListener {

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
        void onLocationChanged(int newX, int newY, boolean finished);
    }

    /**
     * Instantiates a new GraphDotView.
     *
     * @param context
     *         The Context the view is running in, through which it can
     *         access the current theme, resources, etc.
     */
    public GraphDotView(Context context) {
        super(context);
        init();
    }

    /**
     * Instantiates a new GraphDotView from an XML file.
     *
     * @param context
     *          The Context the view is running in, through which it can
     *          access the current theme, resources, etc.
     * @param attrs
     *          The attributes of the XML tag that is inflating the view.
     */
    public GraphDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Instantiates a new GraphDotView from an XML file.
     *
     * @param context
     *          The Context the view is running in, through which it can
     *          access the current theme, resources, etc.
     * @param attrs
     *          The attributes of the XML tag that is inflating the view.
     */
    public GraphDotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Starts the animation of the {@link #dotDrawable} if it is not running.
     */
    public void startAnimation() {
        if(!animating) {
            dotDrawable.start();
            animating = true;
        }
    }

    /**
     * Reverses the animation if it is running.
     */
    public void stopAnimation() {
        if(animating) {
            dotDrawable.reverse();
            animating = false;
        }
    }

    /**
     * Configures drag behavior for the view.
     *
     * @param leftBound
     *    The left x-bound.
     * @param rightBound
     *    The right x-bound.
     * @param lowerY
     *    The lower y-bound.
     * @param upperY
     *    The upper y-bound.
     * @param movable
     *    Whether the dot can be dragged at all.
     * @param deferSetup
     *    If true, the touch listener is not created here.
     */
    public void configureDrag(int leftBound, int rightBound,
                              int lowerY, int upperY,
                              boolean movable,
                              boolean deferSetup) {
        // A non-movable dot gets no bounds and no drag listener, so attachTouchListener does
        // nothing for it.
        if (movable) {
            // Convert the bounds to translations relative to the view's center
            final int left = (int) toViewX(leftBound);
            final int right = (int) toViewX(rightBound);
            this.minY = (int) toViewY(lowerY);
            this.maxY = (int) toViewY(upperY);

            // With deferSetup no listener is created, so later attachTouchListener and
            // attachNeighbours calls have nothing to act on.
            if (!deferSetup) {
                this.dragListener = new DotDragListener(left, right, this.minY, this.maxY);
                this.attachTouchListener();
            }
        }
    }

    /**
     * Sets up the {@link #dragListener} on this view to
     * catch movements, once.
     */
    public void attachTouchListener() {
        // The flag ensures setOnTouchListener runs only once for this view.
        if (dragListener != null && !touchListenerSet) {
            touchListenerSet = true;
            setOnTouchListener(dragListener);
        }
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
        // Example: a dot with left 100 and width 40 placed at x 150 gets translationX 150 - 100 -
        // 20 = 30.
        setTranslationX(toViewX(x));
        setTranslationY(toViewY(y));
    }

    /**
     * Passes this dot and its neighbouring dots to the drag listener.
     *
     * @param prev
     *    The previous adjacent companion.
     * @param next
     *    The next adjacent companion.
     */
    public void attachNeighbours(GraphDotView prev, GraphDotView next) {
        // Ignored for dots without a drag listener.
        if (dragListener != null) {
            dragListener.setDot(this);
            dragListener.setNeighbours(prev, next);
        }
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
        // Truncates value to int first and uses integer half width, so fractional coordinates are
        // lost.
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
        // Inverse of toViewX, apart from the truncation there.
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

    /**
     * Gets the listener that captures movement position
     * of the drawn dot.
     *
     * @return
     *      Listener that triggers events based on location.
     */
    public OnLocationChangedListener getOnLocationChangedListener() {
        return locationListener;
    }

    /**
     * Sets the listener that is notified about
     * the coordinates when the dot is manually moved.
     *
     * @param listener
     *    The listener that receives notifications on dot coordinates.
     */
    public void setOnLocationChangedListener(OnLocationChangedListener listener) {
        this.locationListener = listener;
    }

    /**
     * Sets the listener that the drag listener notifies when
     * this dot overlaps one of its neighbours.
     *
     * @param listener
     *      A {@link com.quarinia.audio.ui.touch.GraphDotTouchListener.DotCrossingListener}
     *      which gets notified whenever the dots coordinates overlap
     */
    public void setOnDotOverlappedACompanionListener(GraphDotTouchListener.DotCrossingListener listener) {
        // Has no effect unless configureDrag has created the drag listener.
        if (dragListener != null) {
            dragListener.setCrossingListener(listener);
        }
    }

    /**
     * A listener for touch events on the {@link GraphDotView} that
     * reports the dot's new location.
     */
    private class DotDragListener extends GraphDotTouchListener {

        public DotDragListener(int leftBound, int rightBound, int lowerY, int upperY) {
            super(leftBound, rightBound, lowerY, upperY);
        }

        @Override
        protected void onMoveStep(float newX, float newY, boolean finished) {
            // Without a location listener, moves are not reported.
            if (locationListener != null) {

                // Convert from view's units
                final float newViewX = fromViewX(newX);
                final float newViewY = fromViewY(newY);

                // Trigger the callback
                locationListener.onLocationChanged(
                        (int) newViewX, (int) newViewY, finished
                );
            }
        }

        @Override
        public boolean isLocked() {
            // Always reports locked and fires a click on the dot.
            GraphDotView.this.performClick();
            return true;
        }
    }

    /**
     * Gets the point at the center of this dot view.
     *
     * @return
     *     The {@link LinePoint} with the absolute coordinates
     *     of the dot's center.
     *
     * @see #getTranslationX()
     * @see #getTranslationY()
     */
    public LinePoint getPoint() {

        // Get the calculated x-y values
        final float x = fromViewX(getTranslationX());
        // Reverses setPosition, so the point is the dot center in the parent's coordinates.
        final float y = fromViewY(getTranslationY());

        // Return the custom point
        return new LinePoint(x, y);
    }

    /**
     * Initializes custom attributes for this view.
     */
    private void init() {
        // Initialize the drawable
        dotDrawable = new AnimatedDotDrawable(getContext(), this);
        setImageDrawable(dotDrawable);
        // The same padding on every side keeps the drawable centered, which the center-based
        // conversions rely on.
        int padding = getResources().getDimensionPixelSize(R.dimen.graph_dot_padding);
        setPadding(padding, padding, padding, padding);
    }
}
