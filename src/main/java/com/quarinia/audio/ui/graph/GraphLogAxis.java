/*
 * Replaces the linear axis mapping with a logarithmic one that goes through a percentage of each
 * span. Pixels count from zero, with the pixel span length as 100%, and values are placed by their
 * log10 between start and end. toValue clamps its result into the value range.
 */
package com.quarinia.audio.ui.graph;

public class GraphLogAxis extends GraphAxis {

    public GraphLogAxis(
            GraphAxisDetails valueDetails,
            GraphAxisDetails pixelDetails) {
        super(valueDetails, pixelDetails);
    }

    public int toPixelPosition(float value) {
        return toPixel(value);
    }

    @Override
    public float toValue(int pixel) {
        ensureInitialised();
        return percentToValue(pixelsToPercent(pixel));
    }

    @Override
    public int toPixel(float value) {
        ensureInitialised();
        // The cast truncates rather than rounds. Example: with values 10..1000 over a 200-pixel
        // span, value 100 is 50% of the log span and gives pixel 100, and toValue(100) maps back
        // to 100.
        return (int) percentToPixels(valueToPercent(value));
    }

    /**
     * Convert a percent to pixels
     */
    public float percentToPixels(float percent) {
        return (float) ((percent / 100.0d) * (pixelDetails.getEnd() - pixelDetails.getStart()));
    }

    /**
     * Convert a value to a percent
     */
    private float valueToPercent(float value) {
        double minVF = Math.log10(valueDetails.getStart());
        return (float) (((Math.log10(value) - minVF) / (Math.log10(valueDetails.getEnd()) - minVF)) * 100.0d);
    }

    /**
     * Convert a percent to a value
     */
    public float percentToValue(float percent) {
        double minVF = Math.log10(valueDetails.getStart());
        float value = (float) Math.pow(10.0d, minVF + (((Math.log10(valueDetails.getEnd()) - minVF) / 100.0d) * percent));
        if (value > valueDetails.getEnd()) {
            value = valueDetails.getEnd();
        }
        if (value < valueDetails.getStart()) {
            value = valueDetails.getStart();
        }
        return value;
    }

    /**
     * Convert a pixel position to a percent
     */
    public float pixelsToPercent(float pixel) {
        return (pixel / (pixelDetails.getEnd() - pixelDetails.getStart())) * 100.0f;
    }
}
