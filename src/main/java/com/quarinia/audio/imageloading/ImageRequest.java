/*
 * Holds the parameters that ImageLoader.preloadImage reads: a name, a target width and height, a
 * scale mode and a callback. Width and height stay 0, and scale mode and callback stay null, until
 * they are set. The callback has no setter here and is reached through its protected field.
 */
package com.quarinia.audio.imageloading;

/**
 * Describes an image to preload: its name, target size, scale mode and callback.
 */
public class ImageRequest {

    protected String name;
    private int width;
    private int height;

    protected ImageCallback callback;
    /**
     * Passed as-is to the image source when preloading, and null unless setScaleType is called.
     */
    private ImageLoader.ScaleMode scaleType;

    public ImageRequest(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public ImageCallback getCallback() {
        return callback;
    }

    public ImageLoader.ScaleMode getScaleType() {
        return scaleType;
    }

    public void setScaleType(ImageLoader.ScaleMode scaleType) {
        this.scaleType = scaleType;
    }

}
