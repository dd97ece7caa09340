package com.quarinia.audio.ui.graph;

/**
 * The start, middle and end of an axis, in values or in pixels. Details made without values are
 * not initialised until set is called.
 */
public class GraphAxisDetails {
    private int start;
    private int middle;
    private int end;
    private boolean initialised;

    /**
     * Leaves all three values at 0 and initialised false. Check isInitialised before using the
     * values.
     */
    public GraphAxisDetails() {
    }

    public GraphAxisDetails(int start, int middle, int end) {
        set(start, middle, end);
    }

    /**
     * The only place that sets initialised, and it never goes back to false.
     */
    public void set(int start, int middle, int end) {
        this.start = start;
        this.middle = middle;
        this.end = end;
        this.initialised = true;
    }

    public int getStart() {
        return start;
    }

    public int getMiddle() {
        return middle;
    }

    public int getEnd() {
        return end;
    }

    public boolean isInitialised() {
        return initialised;
    }
}
