/*
 * Moves a group of five graph dots up and down together when a drag starts near a point of the
 * drawn line, reporting progress through onDraggingChanged. setLineView and setDots must supply
 * the line and the dots; whether the press is near the line is decided once per down and gates
 * both moving and the final callback. Each applied move calls onDraggingChanged(false), and the
 * release calls onDraggingChanged(true) unless it is a tap while isLocked returns true. Taps are
 * told from drags by a 5 pixel and 500 ms rule.
 */
package com.quarinia.audio.ui.touch;

import android.view.MotionEvent;
import android.view.View;

import com.quarinia.audio.ui.GraphDotView;
import com.quarinia.audio.ui.GraphLineView;
import com.quarinia.audio.ui.graph.SimplePoint;
import com.quarinia.audio.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public abstract class GraphViewTouchListener implements View.OnTouchListener {

    private GraphLineView lineView;
    private GraphDotView firstDot;
    private GraphDotView secondDot;
    private GraphDotView thirdDot;
    private GraphDotView fourthDot;
    private GraphDotView fifthDot;
    /**
     * Pointer position at the last applied move; the next move's vertical change is measured from
     * here.
     */
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    /**
     * Vertical range read from the first dot on each move and used by isOutOfBounds.
     */
    private int minY = -1;
    private int maxY = -1;
    private Timer clickTimer;
    /**
     * Set by the timer thread and read on the touch thread, hence volatile.
     */
    private volatile boolean clickDelayEnded;
    int activePointerId = -1;
    /**
     * Decided at down; it is also false when no line or no points are set, so no dots move.
     */
    private boolean touchedWithinLineBoundaries;

    public abstract void onDraggingChanged(boolean done);

    public void setLineView(GraphLineView lineView) {

        this.lineView = lineView;
    }

    public void setDots(
            GraphDotView firstDot,
            GraphDotView secondDot,
            GraphDotView thirdDot,
            GraphDotView fourthDot,
            GraphDotView fifthDot) {

        this.firstDot = firstDot;
        this.secondDot = secondDot;
        this.thirdDot = thirdDot;
        this.fourthDot = fourthDot;
        this.fifthDot = fifthDot;
    }

    public boolean onTouch(final View view, final MotionEvent event) {

        final int action = event.getAction();

        switch (action & event.getActionMasked()) {

            case MotionEvent.ACTION_POINTER_UP:
                Logger.debug("GraphViewTouchListener", "ACTION_POINTER_UP");

                // Extract the index of the pointer that left the touch sensor
                final int pointerIndex2 = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId2 = event.getPointerId(pointerIndex2);

                //noinspection SuspiciousNameCombination
                if(pointerId2 == activePointerId) {

                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex2 = pointerIndex2 == 0 ? 1 : 0;
                    // Resetting the reference to the remaining pointer keeps the next move's
                    // difference from jumping by the distance between the two fingers.
                    lastX = event.getX(newPointerIndex2);
                    lastY = event.getY(newPointerIndex2);
                    activePointerId = event.getPointerId(newPointerIndex2);
                }

                break;

            case MotionEvent.ACTION_DOWN:

                lastX = event.getX();
                lastY = event.getY();
                downX = event.getX();
                downY = event.getY();

                // Must follow the downX and downY assignments, since the hit test reads them.
                touchedWithinLineBoundaries = isWithinLineBoundaries();
                Logger.debug("GraphViewTouchListener", "ACTION_DOWN - mTouchedWithinLineBoundaries: "
                        + touchedWithinLineBoundaries);

                // A release before this timer fires may still count as a tap; the previous press's
                // timer is cancelled so it cannot mark this press.
                clickDelayEnded = false;
                if(clickTimer != null) {

                    clickTimer.cancel();
                }
                clickTimer = new Timer();
                clickTimer.schedule(new TimerTask() {
                    public void run() {
                        clickDelayEnded = true;
                        Logger.debug("GraphViewTouchListener", "click delay ended");
                    }}, 500);

                // Save the ID of this pointer (in case of multi-touch)
                activePointerId = event.getPointerId(0);

                break;

            case MotionEvent.ACTION_MOVE:

                // Find the index of the active pointer and fetch its position
                final int pointerIndex = event.findPointerIndex(activePointerId);

                if(pointerIndex != -1) {
                    float currentX = 0;

                    if(touchedWithinLineBoundaries) {

                        currentX = event.getX(pointerIndex);
                        float currentY = event.getY(pointerIndex);
                        // The reference only advances when a move is applied, so a rejected move
                        // is not lost. Example: lastY 200, a move to 210 rejected as out of range,
                        // then a move to 205 is measured as 5 from 200.
                        float differenceY = currentY - lastY;

                        if(moveDots(differenceY)) {

                            lastX = currentX;
                            lastY = currentY;
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_UP:

                activePointerId = -1;
                float upX = event.getX();
                float upY = event.getY();

                // Compares view-local points, unlike the drag base, which compares raw
                // coordinates.
                if(isTapGesture(downX, upX, downY, upY)) {

                    if(!isLocked()) {

                        if(touchedWithinLineBoundaries) {

                            onDraggingChanged(true);
                        }
                    }
                } else if(touchedWithinLineBoundaries) {

                    onDraggingChanged(true);
                }

                break;

            case MotionEvent.ACTION_CANCEL:

                Logger.debug("GraphViewTouchListener", "ACTION_CANCEL");
                activePointerId = -1;
                break;
        }

        return true;
    }

    // Moves all dots vertically together, unless one of them would leave the allowed range
    private boolean moveDots(float differenceY) {

        // Only the first dot is checked for null; the other four are expected to be set together
        // with it through setDots.
        if(firstDot == null) {

            return false;
        }

        minY = firstDot.getMinY();
        maxY = firstDot.getMaxY();

        float firstY = translatedY(firstDot, differenceY);
        float secondY = translatedY(secondDot, differenceY);
        float thirdY = translatedY(thirdDot, differenceY);
        float fourthY = translatedY(fourthDot, differenceY);
        float fifthY = translatedY(fifthDot, differenceY);

        // Every new position is checked before any is applied, so the five dots move as a group or
        // not at all. Example: minY 0, maxY 400, dots between 10 and 390, and a difference of -15
        // puts the first at -5, so none move.
        if(isOutOfBounds(firstY)
                ||isOutOfBounds(secondY)
                ||isOutOfBounds(thirdY)
                ||isOutOfBounds(fourthY)
                ||isOutOfBounds(fifthY)) {

            return false;
        }

        firstDot.setTranslationY(firstY);
        secondDot.setTranslationY(secondY);
        thirdDot.setTranslationY(thirdY);
        fourthDot.setTranslationY(fourthY);
        fifthDot.setTranslationY(fifthY);

        onDraggingChanged(false);

        return true;
    }

    private float translatedY(View view, float differenceY) {

        return view.getTranslationY() + differenceY;
    }

    /**
     * Uses the range read by the latest moveDots call; before any such call, both bounds are -1.
     */
    public boolean isOutOfBounds(float posY) {

        return posY < minY || posY > maxY;
    }

    public boolean isWithinLineBoundaries() {

        SimplePoint[] linePointsArray;

        if(lineView == null
                || (linePointsArray = lineView.getLinePointsArrays()) == null) {

            return false;
        }

        float xTouch = downX;
        float yTouch = downY;
        // Half the side of the square hit area around each line point: a tenth of the graph width,
        // with integer division.
        int touchAreaThreshold = lineView.getGraphDetails().getViewWidth()/10;

        Logger.debug("GraphViewTouchListener", "isWithinLineBoundaries - touchX: " + xTouch
                + ", touchY: " + yTouch + ", touchAreaThreshold: " + touchAreaThreshold);

        for(int i = 0; i< linePointsArray.length; i++) {

            SimplePoint intPoint = linePointsArray[i];

            float scaledX = lineView.scaleX(intPoint.x);
            float canvasY = lineView.toCanvasY(intPoint.y);

            // Example: width 1000 gives a threshold of 100; a point drawn at (300, 200) accepts a
            // touch at (350, 260) but not one at (410, 200). Bounds are strict, and the first
            // matching point wins.
            if((xTouch > (scaledX - touchAreaThreshold) && xTouch < (scaledX + touchAreaThreshold))
                    && (yTouch > (canvasY - touchAreaThreshold) && yTouch < (canvasY + touchAreaThreshold))) {

                Logger.debug("GraphViewTouchListener", "isWithinLineBoundaries - TRUE at " + i);

                return true;
            }
        }

        return false;
    }

    public boolean isLocked() {

        return false;
    }

    boolean isTapGesture(float clickStartX, float clickEndX, float clickStartY, float clickEndY) {

        float differenceX = Math.abs(clickStartX - clickEndX);
        float differenceY = Math.abs(clickStartY - clickEndY);

        return !(differenceX > 5 | differenceY > 5) && !clickDelayEnded;
    }
}
