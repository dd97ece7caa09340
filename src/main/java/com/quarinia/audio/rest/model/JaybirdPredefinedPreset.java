/*
 * Adds ordering, default and removable flags to an EqualizerPreset and renders it as JSON-like
 * text. The text is for display.
 */
package com.quarinia.audio.rest.model;

import java.util.Arrays;

public class JaybirdPredefinedPreset extends EqualizerPreset {

    /**
     * The boxed types allow each of these values to be null when it was never set.
     */
    Integer order;
    Boolean defaultPreset;
    Boolean removable;

    public Integer getOrder() {
        return order;
    }

    public Boolean getDefaultPreset() {
        return defaultPreset;
    }

    public Boolean getRemovable() {
        return removable;
    }

    @Override
    public String toString() {
        // String fields are wrapped in quotes without escaping, so a null string prints as "null"
        // in quotes. Numbers and booleans print bare. Arrays.toString prints values as, for
        // example, [1, 2] or null.
        return "JaybirdPredefinedPreset{" +
                "\"id\":" + id +
                ", \"original\":" + original +
                ", \"author\":\"" + author + '\"' +
                ", \"name\":\"" + name + '\"' +
                ", \"description\":\"" + description + '\"' +
                ", \"version\":" + version +
                ", \"shared\":" + shared +
                ", \"category\":\"" + category + '\"' +
                ", \"source\":\"" + source + '\"' +
                ", \"image\":\"" + image + '\"' +
                ", \"creationDate\":\"" + creationDate + '\"' +
                ", \"modificationDate\":\"" + modificationDate + '\"' +
                ", \"downloadCount\":" + downloadCount +
                ", \"order\":" + order +
                ", \"removable\":" + removable +
                ", \"values\":" + Arrays.toString(values) +
                '}';
    }
}
