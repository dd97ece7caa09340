/*
 * Holds one equalizer preset as Gson parses it: its metadata and its array of bands. Getters
 * expose only id, name, description, version, image and bands.
 */
package com.quarinia.audio.rest.model;

/**
 * An equalizer preset as Gson reads it from JSON: its details and its bands.
 */
public class EqualizerPreset {

    /**
     * Gson fills each field from the JSON key of the same name. A key missing from the JSON leaves
     * its field null.
     */
    Long id;
    Long original;
    String author;
    String name;
    String description;
    Integer version;
    Boolean shared;
    String category;
    String source;
    String image;
    String creationDate;
    String modificationDate;
    Integer downloadCount;
    EqualizerBand[] values;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Integer getVersion() {
        return version;
    }

    public String getImage() {
        return image;
    }

    public EqualizerBand[] getValues() {
        return values;
    }
}
