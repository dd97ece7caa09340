/*
 * Turns a touch into a pair of onLongPressStart and onLongPressEnd calls, plus onTouchUp on each
 * release. Holding for holdDelayMillis starts the press; a vertical move past half the touch slop
 * cancels it, and a release ends it 333 ms later. A tap released before the delay still starts the
 * press at release, so every touch that does not move produces a start and an end. All delayed
 * work runs on the main looper's handler.
 */
package com.quarinia.audio.ui.touch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

@SuppressWarnings("WeakerAccess")
public abstract class LongPressTouchListener implements View.OnTouchListener
{
    private final Handler handler;
    /**
     * -1 until the first touch, when initTouchSlop fills it from the view's context.
     */
    private int touchSlop;
    private int holdDelayMillis;
    private boolean hasMoved;
    private float downRawY;
    private boolean longPressActive;
    /**
     * Tells triggerPress whether the finger is already up, in which case it schedules the end
     * itself.
     */
    private boolean released;
    private long downTimeMillis;

    private final Runnable pressRunnable = new Runnable() {
        @Override
        public void run () {
            triggerPress();
        }
    };

    private final Runnable endPressRunnable = new Runnable() {
        @Override
        public void run () {

            longPressActive = false;
            onLongPressEnd();
        }
    };

    public LongPressTouchListener() {

        this.handler = new Handler(Looper.getMainLooper());
        this.touchSlop = -1;
        this.holdDelayMillis = 100;
        this.hasMoved = false;
        this.downRawY = 0.0F;
        this.longPressActive = false;
        this.released = false;
    }

    private void initTouchSlop(Context context) {

        if (this.touchSlop < 0)
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop()/2;
    }

    public boolean onTouch(View view, MotionEvent event) {

        this.initTouchSlop(view.getContext());

        switch (MotionEventCompat.getActionMasked(event) & event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
                this.released = false;
                this.hasMoved = false;
                this.cancelPress();
                break;
            case MotionEvent.ACTION_DOWN:
                this.released = false;
                this.downRawY = event.getRawY();
                this.hasMoved = false;
                this.cancelPress();
                this.downTimeMillis = System.currentTimeMillis();
                // cancelPress above removes delayed work left from the previous touch, so only
                // this press's start runnable is pending.
                this.handler.postDelayed(this.pressRunnable, this.holdDelayMillis);
                break;
            case MotionEvent.ACTION_UP:
                // A press cancelled by moving is not started again on release.
                boolean cancelledByMove = this.hasMoved;
                this.hasMoved = false;
                long upTimeMillis = System.currentTimeMillis();
                this.released = true;
                // Example: down at 0 ms and up at 60 ms removes the pending start and starts now,
                // and triggerPress schedules the end near 393 ms. Down at 0 and up at 800 keeps
                // the press started at 100 ms and schedules its end near 1133 ms.
                if(!this.longPressActive) {
                    this.handler.removeCallbacks(this.pressRunnable);
                    if (!cancelledByMove) {
                        this.triggerPress();
                    }
                } else {
                    // The end is scheduled here only when the hold outlasted the delay.
                    if (this.downTimeMillis + this.holdDelayMillis < upTimeMillis) {
                        this.handler.removeCallbacks(this.endPressRunnable);
                        this.handler.postDelayed(this.endPressRunnable, 333);
                    }
                }
                this.onTouchUp();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving beyond the touch slop cancels the press
                if(!this.hasMoved) {
                    // Only vertical distance in screen coordinates counts; once moved, no further
                    // checks run until the next down or up.
                    if(Math.abs(event.getRawY() - this.downRawY) > this.touchSlop) {
                        this.cancelPress();
                        this.hasMoved = true;
                    }
                }
                break;
            default:
                break;
        }

        return true;
    }

    private void cancelPress() {

        this.handler.removeCallbacks(this.pressRunnable);
        // A delayed end left from an earlier tap would otherwise end the next press.
        this.handler.removeCallbacks(this.endPressRunnable);
        if(this.longPressActive) {

            this.longPressActive = false;
            this.onLongPressEnd();
        }
    }

    private void triggerPress() {

        this.longPressActive = true;
        this.onLongPressStart();
        if (this.released) {
            this.handler.removeCallbacks(this.endPressRunnable);
            this.handler.postDelayed(this.endPressRunnable, 333L);
        }
    }

    public abstract void onLongPressStart();

    public abstract void onLongPressEnd();

    public abstract void onTouchUp();
}
