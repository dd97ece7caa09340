/*
 * Axis range that adds top, center and bottom names for start, middle and end, which GraphDetails
 * reads for vertical positions.
 */
package com.quarinia.audio.ui.graph;

public class GraphAxisDetailsLog extends GraphAxisDetails {
    public GraphAxisDetailsLog() {
        super();
    }

    public GraphAxisDetailsLog(int start, int middle, int end) {
        super(start, middle, end);
    }

    public int getTop() {
        return getStart();
    }

    public int getCenter() {
        return getMiddle();
    }

    public int getBottom() {
        return getEnd();
    }
}
