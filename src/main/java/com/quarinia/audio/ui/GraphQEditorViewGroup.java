package com.quarinia.audio.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.ui.graph.GraphDetails;
import com.quarinia.audio.ui.graph.LinePoint;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

/**
 * The Q editor is used to adjust the Q for a band of the EQ.
 */
public class GraphQEditorViewGroup extends RelativeLayout {

    private static final String TAG = "GraphQEditorViewGroup";

    GraphQEditorDotView leftDot;
    GraphQEditorDotView rightDot;
    GraphQEditorView editorView;

    /**
     * Handle offset range in pixels from the band dot: minDistanceX is the closest a handle may
     * be, maxDistanceX the farthest.
     */
    private int maxDistanceX;
    private int minDistanceX;
    private PresetBand presetBand;
    private OnQValueChangedListener qValueListener;
    private boolean initialized = false;

    private GraphDotView dot;
    private GraphDetails graphDetails;
    private boolean visible = false;

    public GraphQEditorViewGroup(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        loadDimensions();
    }

    public GraphQEditorViewGroup(final Context context) {
        this(context, null);
    }

    public GraphQEditorViewGroup(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void loadDimensions() {
        final Resources resources = getResources();
        maxDistanceX = resources.getDimensionPixelSize(R.dimen.graph_q_editor_handler_max_distance_x);
        minDistanceX = resources.getDimensionPixelSize(R.dimen.graph_q_editor_handler_min_distance_x);
    }

    /**
     * Set the preset band to be edited.
     *
     * @param presetBand the band to edit
     * @param dot        the associated graph dot
     */
    public void setPresetBand(final PresetBand presetBand, final GraphDotView dot) {
        Logger.debug(TAG, "setPresetBand - presetBand: " + presetBand);
        this.presetBand = presetBand;
        this.dot = dot;
        layoutHandles();
    }

    public void setOnQValueChangedListener(OnQValueChangedListener listener) {
        this.qValueListener = listener;
    }

    public void setGraphDetails(final GraphDetails graphDetails) {
        this.graphDetails = graphDetails;
    }

    void initViews() {
        Logger.debug(TAG, "initViews");
        initialized = true;
        leftDot.setOnMoveListener(leftDotListener);
        rightDot.setOnMoveListener(rightDotListener);
    }

    private void layoutHandles() {
        final LinePoint point = dot.getPoint();
        // Each handle can only move horizontally, on its own side of the dot, between minDistanceX
        // and maxDistanceX away; the y bounds pin it to the dot's height.
        leftDot.setBounds((int) point.getX() - maxDistanceX, (int) point.getX() - minDistanceX, (int) point.getY(), (int) point.getY());
        rightDot.setBounds((int) point.getX() + minDistanceX, (int) point.getX() + maxDistanceX, (int) point.getY(), (int) point.getY());
        // Both handles sit the same distance from the dot, so the editor is always symmetric about
        // the band.
        final int leftX = (int) point.getX() - qToX(presetBand.getQ());
        final int rightX = (int) point.getX() + qToX(presetBand.getQ());
        leftDot.setPosition(leftX, (int) point.getY());
        rightDot.setPosition(rightX, (int) point.getY());
        // editor view spans from the left handle to the right handle across the y pixel range
        editorView.setCoordinates(leftX, graphDetails.getYPixelRange().getStart(), rightX, graphDetails.getYPixelRange().getEnd());
        editorView.invalidate();
        leftDot.setVisibility(View.VISIBLE);
        rightDot.setVisibility(View.VISIBLE);
    }

    /**
     * Convert Q value to a x pixel position.
     *
     * @param q Q value
     * @return x pixel position
     */
    private int qToX(final float q) {
        final int qRange = maxDistanceX - minDistanceX;
        int x = (int) (minDistanceX - (q - 8) / 7.75f * qRange);
        if (x < minDistanceX) {
            x = minDistanceX;
        } else if (x > maxDistanceX) {
            x = maxDistanceX;
        }
        return x;
    }

    /**
     * Convert x pixel position to Q value.
     *
     * @param xPosition x pixel position
     * @return Q value
     */
    private float xToQ(int xPosition) {
        float q = 0.25f + (maxDistanceX - xPosition) * (7.75f / (maxDistanceX - minDistanceX));
        if (q < 0.25f) {
            q = 0.25f;
        } else if (q > 8.0f) {
            q = 8.0f;
        }
        return q;
    }

    public void show() {
        // The visible flag only skips repeated visibility calls; INVISIBLE keeps the layout space,
        // unlike GONE.
        if (!visible) {
            visible = true;
            setVisibility(VISIBLE);
        }
    }

    public void hide() {
        if (visible) {
            visible = false;
            setVisibility(INVISIBLE);
        }
    }

    private final GraphQEditorDotView.OnDotMovedListener leftDotListener = new GraphQEditorDotView.OnDotMovedListener() {
        @Override
        public void onDotMoved(int x, int y, boolean done) {
            // delta will always be a positive Q x pixel delta
            // since we are dealing with the left hand side this will move left as the delta becomes bigger
            int delta = ((int) dot.getPoint().getX() - x);
            // The right handle is mirrored to the same distance from the dot, so dragging one side
            // moves both.
            rightDot.setPosition((int) dot.getPoint().getX() + delta, y);
            editorView.setCoordinates(x, (int) dot.getPoint().getX() + delta);
            editorView.invalidate();
            if (qValueListener != null) {
                // The distance from the dot is passed to xToQ, not the handle's x position.
                qValueListener.onQValueChanged(presetBand, xToQ(delta), done);
            }
        }
    };

    private final GraphQEditorDotView.OnDotMovedListener rightDotListener = new GraphQEditorDotView.OnDotMovedListener() {
        @Override
        public void onDotMoved(int x, int y, boolean done) {
            // delta will always be a positive Q x pixel delta
            // this will cause the left hand dot to move to the left as this delta increases
            int delta = (x - (int) dot.getPoint().getX());
            leftDot.setPosition((int) dot.getPoint().getX() - delta, y);
            editorView.setCoordinates((int) dot.getPoint().getX() - delta, x);
            editorView.invalidate();
            if (qValueListener != null) {
                qValueListener.onQValueChanged(presetBand, xToQ(delta), done);
            }
        }
    };

    /**
     * Notifies the host of the Q editor when Q has changed.
     */
    interface OnQValueChangedListener {

        /**
         * Called when the Q value has changed.
         *
         * @param presetBand      the band for which the Q has been adjusted
         * @param newQ            the new Q value
         * @param stoppedTouching true if the user is no longer adjusting the q
         */
        void onQValueChanged(PresetBand presetBand, float newQ, boolean stoppedTouching);
    }
}
