/*
 * Holds the left, top, right and bottom edges that subclasses draw within, set all at once,
 * horizontally only, or from a BoundsValue.
 */
package com.quarinia.audio.ui;

public abstract class LayoutBounds {

    protected int left, top, right, bottom;

    public void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
    public void setHorizontal(int left, int right) {
        // top and bottom keep their earlier values.
        this.left = left;

        this.right = right;
    }

    public void setBoundsFrom(BoundsValue bounds) {
        this.left = bounds.left;
        this.top = bounds.top;
        this.right = bounds.right;
        this.bottom = bounds.bottom;
    }

    /**
     * Its private fields are still readable by setBoundsFrom because this class is nested.
     */
    public static class BoundsValue {

        private int left, top, right, bottom;

        public BoundsValue(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
}
