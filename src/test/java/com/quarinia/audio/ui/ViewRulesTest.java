/*
 * Checks two view rules under Robolectric. GraphHorizontalDecorator in linear mode draws its lines
 * as rectangles, and a Canvas subclass records the top of each one. LongPressTouchListener
 * receives synthetic MotionEvents on a plain View, and its callbacks append to presses. Time moves
 * only when the main looper is idled forward, which runs the listener's delayed posts.
 */
package com.quarinia.audio.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.quarinia.audio.host.BluetoothHost;
import com.quarinia.audio.ui.touch.LongPressTouchListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The graph's evenly spaced lines, and the press a preset tile shows while touched. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothHost.DeviceShadow.class, BluetoothHost.AdapterShadow.class})
public class ViewRulesTest {

    /** The app's headset service binds while the main looper runs. */
    @Before
    public void bluetooth() {
        // Installed before each test because binding runs whenever the main looper is idled.
        BluetoothHost.install();
    }

    @Test
    public void evenLinesSpreadFromTheGraphsTopToItsBottom() {
        GraphHorizontalDecorator lines = new GraphHorizontalDecorator(RuntimeEnvironment.getApplication());
        lines.setLinearMode(true);
        lines.setBounds(0, 100, 200, 140);   // 40 px high, below a 100 px top space
        final List<Float> ys = new ArrayList<>();
        // Only drawRect is overridden, recording each line's top y.
        lines.drawDecoration(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                ys.add(top);
            }
        });
        assertEquals(100f, ys.get(0), 0f);
        assertEquals(140f, ys.get(ys.size() - 1), 0f);
        assertEquals(120f, ys.get(25), 0f);
    }

    // ---- the preset tile's press ----

    private final List<String> presses = new ArrayList<>();
    // JUnit makes a new instance per test, so presses, the listener and the tile start fresh each
    // time.
    private final LongPressTouchListener press = new LongPressTouchListener() {
        @Override
        public void onLongPressStart() {
            presses.add("start");
        }

        @Override
        public void onLongPressEnd() {
            presses.add("end");
        }

        @Override
        public void onTouchUp() {
            presses.add("up");
        }
    };
    private final View tile = new View(RuntimeEnvironment.getApplication());

    private void touch(int action, float y) {
        // Every event has down and event time 0 and x 10; only the action and y vary, and real
        // time passes only through wait.
        press.onTouch(tile, MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    private static void wait(int millis) {
        // Advances the looper clock, running any posts that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aPressCancelledByMovingIsNotStartedOnRelease() {
        touch(MotionEvent.ACTION_DOWN, 100);
        // Moving 100 px cancels the pending press, so release reports only up and the one-second
        // wait shows no delayed start or end.
        touch(MotionEvent.ACTION_MOVE, 200);
        touch(MotionEvent.ACTION_UP, 200);
        wait(1000);
        assertEquals(Arrays.asList("up"), presses);
    }

    @Test
    public void aTapsDelayedEndDoesNotEndTheNextPress() {
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 100);     // a tap: its press ends 333 ms later
        wait(100);
        touch(MotionEvent.ACTION_DOWN, 100);   // ends the tap's press at once
        wait(150);                             // held past the hold delay
        wait(300);                             // past the tap's end
        // The tap gives start and up, the new down ends it at once, and the held press starts; its
        // delayed end never arrives.
        assertEquals(Arrays.asList("start", "up", "end", "start"), presses);
    }
}
