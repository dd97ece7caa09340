/*
 * Lets a subclass drag a view by changing its translation, clamped to a fixed box, and tells it
 * about each applied move and about the release. Each down records the press point and starts a
 * 500 ms timer. Each move turns the active pointer's offset from that point into a clamped
 * translation; canMoveTo may veto it before onMoved runs. On up, movement of at most 5 raw pixels
 * before the timer fires counts as a tap, and a tap on a locked item produces no onReleased. When
 * the tracked finger lifts while another stays down, the drag continues with a remaining pointer.
 */
package com.quarinia.audio.ui.touch;

import android.view.MotionEvent;
import android.view.View;

import com.quarinia.audio.util.Logger;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("WeakerAccess")
public abstract class AbstractMovableItemTouchListener implements View.OnTouchListener
{
    /**
     * Translation bounds in pixels that moveView clamps to; the constructor sets all four.
     */
    private int minX = -1;
    private int minY = -1;
    private int maxX = -1;
    private int maxY = -1;
    /**
     * Press point in view-local coordinates; each move measures its offset from here.
     */
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    /**
     * Press point in screen coordinates, compared with the release point to tell a tap from a
     * drag; raw coordinates do not shift as the view moves.
     */
    private float downRawX;
    private float downRawY;
    /**
     * -1 while no pointer is tracked, in which case ACTION_UP sends no release callback.
     */
    private int activePointerId = -1;
    private Timer clickTimer;
    /**
     * Written on the timer thread and read on the touch thread, hence volatile.
     */
    private volatile boolean clickDelayEnded;
    private long creationTimeMillis;

    public AbstractMovableItemTouchListener(
            int minX,
            int maxX,
            int minY,
            int maxY) {

        this.creationTimeMillis = Calendar.getInstance().getTimeInMillis();
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * Always returns true, so the view keeps receiving the move and up events that follow a down.
     */
    public boolean onTouch(final View view, final MotionEvent event) {

        final int action = event.getAction();

        switch (action & event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = event.getX();
                lastY = event.getY();
                downRawX = event.getRawX();
                downRawY = event.getRawY();

                // A release before this timer fires may still count as a tap
                clickDelayEnded = false;
                // A new timer is created on every down; the previous press's timer is cancelled
                // first, so it cannot set the flag during this press.
                if (clickTimer != null) {
                    clickTimer.cancel();
                }
                clickTimer = new Timer();
                clickTimer.schedule(new TimerTask() {
                    public void run() {
                        clickDelayEnded = true;
                        Logger.debug("AbstractMovableItemTouchListener", "click delay ended");
                    }}, 500);

                // Save the ID of this pointer (in case of multi-touch)
                activePointerId = event.getPointerId(0);

                break;

            case MotionEvent.ACTION_MOVE:

                // Find the index of the active pointer and fetch its position
                final int pointerIndex = event.findPointerIndex(activePointerId);

                if (pointerIndex != -1) {

                    final float currentX = event.getX(pointerIndex);
                    final float currentY = event.getY(pointerIndex);
                    // The offset is taken from the down point rather than the previous move: the
                    // view's translation already includes earlier moves, so the pointer's local
                    // offset is only the part not yet applied, and adding it to the current
                    // translation follows the finger.
                    final float translationX = currentX - downX;
                    final float translationY = currentY - downY;

                    moveView(view, translationX, translationY);
                }

                break;

            case MotionEvent.ACTION_UP:

                // findPointerIndex gives -1 when the tracked id is not in this event, including
                // after a cancel reset it; then no release callback is sent.
                int pointerIdUp = event.findPointerIndex(activePointerId);

                Logger.debug("AbstractMovableItemTouchListener", "ACTION_UP - pointerIndex: "
                        + pointerIdUp + ", mActivePointerId: " + activePointerId);

                if(pointerIdUp != -1) {
                    final float upRawX = event.getRawX();
                    final float upRawY = event.getRawY();

                    // Outcome: onReleased fires for every drag, and for a tap unless isLocked
                    // returns true.
                    if(isTapGesture(downRawX, upRawX, downRawY, upRawY)) {

                        if(!isLocked()) {
                            onReleased(
                                    view.getTranslationX(),
                                    view.getTranslationY());
                        }
                    } else {

                        onReleased(
                                view.getTranslationX(),
                                view.getTranslationY());
                    }
                }

                activePointerId = -1;

                break;

            case MotionEvent.ACTION_CANCEL:

                Logger.debug("AbstractMovableItemTouchListener", "ACTION_CANCEL");
                activePointerId = -1;
                break;


            case MotionEvent.ACTION_POINTER_UP:

                // Extract the index of the pointer that left the touch sensor
                final int pointerIndex2 = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId2 = event.getPointerId(pointerIndex2);

                if(pointerId2 == activePointerId) {

                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex2 = pointerIndex2 == 0 ? 1 : 0;
                    downX = event.getX(newPointerIndex2);
                    downY = event.getY(newPointerIndex2);
                    activePointerId = event.getPointerId(newPointerIndex2);
                }

                break;
        }

        return true;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void moveView(View view, float translationX, float translationY) {

        float[] matrixVector = {translationX, translationY,};
        // mapVectors applies the view's scale and rotation but not its translation, turning the
        // local offset into the parent's axes before it is added.
        view.getMatrix().mapVectors(matrixVector);

        float posX = view.getTranslationX() + matrixVector[0];
        float posY = view.getTranslationY() + matrixVector[1];

        // Example: with minX 0, maxX 300 and a current translation of 280, an offset of 50 gives
        // 330, clamped to 300.
        if(posX < minX) {

            posX = minX;
        } else if(posX > maxX) {

            posX = maxX;
        }

        if(posY < minY) {

            posY = minY;
        } else if(posY > maxY) {

            posY = maxY;
        }

        // canMoveTo sees the clamped position; a veto leaves the view where it was and skips
        // onMoved.
        if(canMoveTo(view, posX, posY)) {
            view.setTranslationX(posX);
            view.setTranslationY(posY);

            onMoved(posX, posY);
        }
    }

    protected abstract boolean canMoveTo(View view, float translationX, float translationY);

    abstract void onMoved(float translationX, float translationY);

    abstract void onReleased(float translationX, float translationY);

    /**
     * The default never locks; subclasses override it to suppress onReleased after a tap.
     */
    public boolean isLocked() {

        return false;
    }

    private boolean isTapGesture(float clickStartX, float clickEndX, float clickStartY, float clickEndY) {

        float differenceX = Math.abs(clickStartX - clickEndX);
        float differenceY = Math.abs(clickStartY - clickEndY);

        // Example: down raw at (100, 100) and up at (103, 104) within 500 ms is a tap; up at (106,
        // 100), or any release after the timer fired, is not.
        return !(differenceX > 5 | differenceY > 5) && !clickDelayEnded;
    }
}
