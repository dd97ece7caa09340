/*
 * Plain JUnit checks of the EQ graph's value-to-pixel mapping. GraphLinearAxis maps gain linearly
 * with larger values higher up, and GraphLogAxis maps frequency logarithmically. Each axis takes a
 * value-range details object and a pixel-range details object, each built from three numbers. A
 * details object built empty is unset, and its axis refuses to map until the details are set and
 * ensureInitialised is called.
 */
package com.quarinia.audio.ui.graph;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** Value <-> pixel mapping of the EQ graph: gain on a linear inverted axis, frequency on a log axis. */
public class GraphAxisTest {

    @Test
    public void axisWithUnsetDetailsRefusesToMapUntilSet() {
        GraphAxisDetailsLog pixels = new GraphAxisDetailsLog();
        // The axis keeps the pixels object itself, so setting it later is seen after
        // ensureInitialised.
        GraphLinearAxis axis = new GraphLinearAxis(new GraphAxisDetailsLog(-12, 0, 12), pixels);
        assertFalse(axis.isInitialised());
        try {
            axis.toPixelPosition(0f);
            fail("mapped before the pixel range was set");
        } catch (IllegalStateException expected) {
        }
        pixels.set(100, 200, 300);
        axis.ensureInitialised();
        assertEquals(200, axis.toPixelPosition(0f));
    }

    @Test
    public void gainAxisPutsPlus12AtTheTopAndMinus12AtTheBottom() {
        GraphLinearAxis gain = new GraphLinearAxis(new GraphAxisDetailsLog(-12, 0, 12),
                new GraphAxisDetailsLog(100, 200, 300));
        assertEquals(100, gain.toPixelPosition(12f));
        assertEquals(300, gain.toPixelPosition(-12f));
        // −6 is halfway from 0 to −12, so it sits halfway from 200 to 300: 250.
        assertEquals(250, gain.toPixelPosition(-6f));
        assertEquals(12f, gain.toValue(100), 1e-4);
        assertEquals(-12f, gain.toValue(300), 1e-4);
        assertEquals(0f, gain.toValue(200), 1e-4);
    }

    @Test
    public void frequencyAxisIsLogarithmicAndClampsPixelsOutsideTheRange() {
        GraphLogAxis hz = new GraphLogAxis(new GraphAxisDetailsLinear(20, 9990, 20000),
                new GraphAxisDetailsLinear(0, 500, 1000));
        assertEquals(0, hz.toPixelPosition(20f));
        assertEquals(1000, hz.toPixelPosition(20000f));
        // The pixel equals 1000·ln(f/20)/ln(1000); for f = 632.4556, f/20 is about 31.62 = √1000,
        // so the ratio is 0.5 and the pixel is 500.
        assertEquals(500, hz.toPixelPosition(632.4556f), 1);   // geometric middle sqrt(20 * 20000)
        assertEquals(20f, hz.toValue(0), 1e-3);
        assertEquals(20000f, hz.toValue(1000), 0.5);
        assertEquals(632.4556f, hz.toValue(500), 0.01);
        // Pixels before 0 or past 1000 clamp to the ends of the frequency range.
        assertEquals(20f, hz.toValue(-50), 0f);
        assertEquals(20000f, hz.toValue(1200), 0f);
    }
}
