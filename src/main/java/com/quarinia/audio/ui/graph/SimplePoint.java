/*
 * Mutable float point whose public fields GraphLineCalculator overwrites in place; clone copies
 * both coordinates into a new instance.
 */
package com.quarinia.audio.ui.graph;

public class SimplePoint implements Cloneable {
    public float x;
    public float y;

    public SimplePoint() {
        this(0.0F, 0.0F);
    }

    public SimplePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public String toString() {
        return "SimplePoint [" + this.x + ", " + this.y + "]";
    }

    protected Object clone() {
        return new SimplePoint(this.x, this.y);
    }
}
