package com.quarinia.audio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

/**
 * Draws the left and right edges of the Q editor area of the graph.
 */
public class GraphQEditorView extends View {

    /** The left edge of the Q editor area. */
    private BoundedDrawable leftSegment;

    /** The right edge of the Q editor area. */
    private BoundedDrawable rightSegment;

    public GraphQEditorView(Context context) {
        super(context);
        init(null, 0);
    }

    public GraphQEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public GraphQEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Initializes the drawables.
     *
     * @param attrs
     * @param defStyle
     */
    private void init(AttributeSet attrs, int defStyle) {
        Logger.debug("GraphQEditorView", "init");
        // Initialize the side rectangles
        leftSegment = new BoundedDrawable(getContext(), R.drawable.graph_q_editor_background);
        rightSegment = new BoundedDrawable(getContext(), R.drawable.graph_q_editor_background);
    }

    /**
     * Sets the coordinates of both edges of the Q editor area.
     *
     * @param left
     *     The x-position of the left edge.
     * @param top
     *     The top of both edges.
     * @param right
     *     The x-position of the right edge.
     * @param bottom
     *     The bottom of both edges.
     */
    public void setCoordinates(int left, int top, int right, int bottom) {
        Logger.debug("GraphQEditorView", "setCoordinates");
        // Each edge is a 2 px wide strip centered on the given x.
        leftSegment.setBounds(left - 1, top, left + 1, bottom);
        rightSegment.setBounds(right - 1, top, right + 1, bottom);
    }

    /**
     * Sets the x-coordinates for the Q graph editor.
     *
     * @param left
     *     The x-position for the left-side of the graph editor rectangle sides.
     * @param right
     *     The x-position for the right side of the graph editor rectangle sides.
     */
    public void setCoordinates(int left, int right) {
        Logger.debug("GraphQEditorView", "setCoordinates");
        // Changes only the x range and keeps the top and bottom set earlier.
        leftSegment.setHorizontal(left - 1, left + 1);
        rightSegment.setHorizontal(right - 1, right + 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The edges are rendered over whatever the base View draws.
        super.onDraw(canvas);
        leftSegment.draw(canvas);
        rightSegment.draw(canvas);
    }
}
