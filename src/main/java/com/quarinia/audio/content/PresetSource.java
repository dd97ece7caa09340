package com.quarinia.audio.content;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/**
 * Represents a set of presets to retrieve.
 *
 */
public interface PresetSource<T> {

    /**
     * Returns the list of all presets from this source
     * @return All presets form this source.
     */
    public List<T> getPresets(Bundle data);

    /**
     * Returns the URI for this source
     * @return The URI for this source.
     */
    public Uri getUri();
}
