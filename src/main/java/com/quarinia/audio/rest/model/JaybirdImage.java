/*
 * Holds one image location string in a bean with a no-argument constructor.
 */
package com.quarinia.audio.rest.model;

public class JaybirdImage {
    String imageLocation;

    public JaybirdImage() {
    }

    public String getImageLocation() {
        return imageLocation;
    }

    public void setImageLocation(String imageLocation) {
        this.imageLocation = imageLocation;
    }
}
