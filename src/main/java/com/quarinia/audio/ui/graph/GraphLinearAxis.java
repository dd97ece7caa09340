/*
 * Exposes the inherited linear, rounded value-to-pixel mapping under the name toPixelPosition.
 */
package com.quarinia.audio.ui.graph;

public class GraphLinearAxis extends GraphAxis {
    public GraphLinearAxis(GraphAxisDetails valueDetails, GraphAxisDetails pixelDetails) {
        super(valueDetails, pixelDetails);
    }

    public int toPixelPosition(float value) {
        return toPixel(value);
    }
}
