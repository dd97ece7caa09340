/*
 * Maps linearly between a value range and a pixel range, with the pixel start matching the value
 * end, so larger values sit nearer the pixel start. Both ranges must be initialised before either
 * conversion, or ensureInitialised throws IllegalStateException. isInitialised lets callers check
 * this first.
 */
package com.quarinia.audio.ui.graph;

public class GraphAxis {
    protected GraphAxisDetails valueDetails;
    protected GraphAxisDetails pixelDetails;

    public GraphAxis(GraphAxisDetails valueDetails, GraphAxisDetails pixelDetails) {
        this.valueDetails = valueDetails;
        this.pixelDetails = pixelDetails;
    }

    private double valueRange() {
        return valueDetails.getEnd() - valueDetails.getStart();
    }

    private double pixelRange() {
        return pixelDetails.getEnd() - pixelDetails.getStart();
    }

    // Convert a pixel position to value
    public float toValue(int pixel) {

        ensureInitialised();

        // Pixel range to value range conversion ratio
        double scale = getScale();

        // Example: values 0..100 over pixels 0..200 give a scale of 2. Pixel 50 is then 25 value
        // units from the end, so the result is 75, and toPixel(75) rounds back to 50.
        double relativeAxisPositionInValueTerms = (pixel - pixelDetails.getStart()) / scale;
        return (float) (valueDetails.getEnd() - relativeAxisPositionInValueTerms);
    }

    // Convert a value to a pixel
    public int toPixel(float value) {
        ensureInitialised();
        double scale = getScale();
        double relativeAxisPositionInPixels = (valueDetails.getEnd() - value) * scale;
        double pixelPosition = pixelDetails.getStart() + relativeAxisPositionInPixels;
        return (int) Math.round(pixelPosition);
    }

    protected double getScale() {
        return pixelRange() / valueRange();
    }

    public void ensureInitialised() {
        if (!pixelDetails.isInitialised() || !valueDetails.isInitialised()) {
            throw new IllegalStateException("GraphAxisDetails are not yet initialised");
        }
    }

    public boolean isInitialised() {
        return pixelDetails.isInitialised() && valueDetails.isInitialised();
    }
}
