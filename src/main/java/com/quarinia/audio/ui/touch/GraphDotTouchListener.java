/*
 * Drags one graph dot and, for every proposed position, compares its horizontal center with its
 * left and right neighbours' centers, reporting a crossing to the registered listener; moves are
 * never blocked. setDot, setNeighbours and setCrossingListener supply the dot passed in reports,
 * the neighbours to compare against and the receiver; a null neighbour or listener skips that
 * check or report.
 */
package com.quarinia.audio.ui.touch;

import android.view.View;

import com.quarinia.audio.ui.GraphDotView;

public abstract class GraphDotTouchListener extends AbstractMovableItemTouchListener {

    private DotCrossingListener crossingListener;
    private GraphDotView dot;
    private GraphDotView leftDot;
    private GraphDotView rightDot;

    public GraphDotTouchListener(int minX, int maxX, int minY, int maxY) {
        super(minX, maxX, minY, maxY);
    }

    public void setDot(GraphDotView dot) {

        this.dot = dot;
    }

    public void setNeighbours(GraphDotView leftDot, GraphDotView rightDot) {

        this.leftDot = leftDot;
        this.rightDot = rightDot;
    }

    public void setCrossingListener(DotCrossingListener listener) {

        this.crossingListener = listener;
    }

    @Override
    protected boolean canMoveTo(View v, float translationX, float translationY) {

        // Runs before the translation is applied, using the clamped proposed position; reports
        // repeat on every move while the dot stays past a neighbour.
        checkDotCrossing(v, translationX);
        return true;
    }

    protected abstract void onMoveStep(float translationX, float translationY, boolean release);

    @Override
    protected void onMoved(float translationX, float translationY) {

        onMoveStep(translationX, translationY, false);
    }

    @Override
    protected void onReleased(float translationX, float translationY) {

        onMoveStep(translationX, translationY, true);
    }

    private void checkDotCrossing(View v, float translationX) {

        // Centers use integer half widths. Example: a left dot at translation 100 with width 20
        // has center 110; this dot at 95 with width 20 has center 105, so it passed left. The left
        // check wins when both hold.
        if(leftDot != null
                && ((leftDot.getTranslationX() + leftDot.getWidth()/2) > translationX + v.getWidth()/2)) {

            notifyPassedLeft();
        } else if(rightDot != null
                && ((translationX + v.getWidth()/2) > (rightDot.getTranslationX() + rightDot.getWidth()/2))) {

            notifyPassedRight();
        }
    }

    private void notifyPassedLeft() {

        if(crossingListener != null) {

            crossingListener.onPassedLeft(dot);
        }
    }

    private void notifyPassedRight() {

        if(crossingListener != null) {

            crossingListener.onPassedRight(dot);
        }
    }

    public interface DotCrossingListener {

        void onPassedLeft(GraphDotView dot);

        void onPassedRight(GraphDotView dot);
    }
}
