/*
 * Float point with x and y. dX and dY start at zero and are only read by toString. clone builds a
 * new point from x and y without calling Object.clone.
 */
package com.quarinia.audio.ui.graph;

public class LinePoint implements Cloneable {

    private float x;
    private float y;
    private float dX;
    private float dY;


    public LinePoint(float x, float y) {
        this.x = x;
        this.y = y;
        dX = 0;
        dY = 0;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "LinePoint{" +
                "x=" + x +
                ", y=" + y +
                ", dX=" + dX +
                ", dY=" + dY +
                '}';
    }

    @Override
    protected Object clone() {
        return new LinePoint(getX(), getY());
    }
}
