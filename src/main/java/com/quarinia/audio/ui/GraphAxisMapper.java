/*
 * Converts between graph pixel positions and frequency or gain values. The x axis is a
 * GraphLogAxis and the y axis a GraphLinearAxis, and each is built from the value range and pixel
 * range held by the given GraphDetails. Callers check isReady before converting, because it
 * reports whether both axes are initialised.
 */
package com.quarinia.audio.ui;

import com.quarinia.audio.ui.graph.GraphDetails;
import com.quarinia.audio.ui.graph.GraphLinearAxis;
import com.quarinia.audio.ui.graph.GraphLogAxis;

public class GraphAxisMapper {

    private GraphLogAxis frequencyAxis;
    private GraphLinearAxis gainAxis;

    public GraphAxisMapper(final GraphDetails graphDetails) {
        frequencyAxis = new GraphLogAxis(graphDetails.getXValueRange(), graphDetails.getXPixelRange());
        gainAxis = new GraphLinearAxis(graphDetails.getYValueRange(), graphDetails.getYPixelRange());
    }

    public float pixelToFrequency(final int x) {
        return frequencyAxis.toValue(x);
    }

    public int frequencyToPixel(final float frequency) {
        return frequencyAxis.toPixelPosition(frequency);
    }

    public float pixelToGain(final int y) {
        return gainAxis.toValue(y);
    }

    public int gainToPixel(final float decibel) {
        return gainAxis.toPixelPosition(decibel);
    }

    public boolean isReady() {
        return frequencyAxis.isInitialised() && gainAxis.isInitialised();
    }
}
