/*
 * Axis range that adds nothing to its base; the no-argument form waits for a later set call.
 */
package com.quarinia.audio.ui.graph;

public class GraphAxisDetailsLinear extends GraphAxisDetails {
    public GraphAxisDetailsLinear() {
        super();
    }

    public GraphAxisDetailsLinear(int start, int middle, int end) {
        super(start, middle, end);
    }
}
