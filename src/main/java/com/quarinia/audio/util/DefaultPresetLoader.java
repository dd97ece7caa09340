/*
 * Builds the default preset from the first entry loaded from a named CSV file, then renames it and
 * flags it as custom EQ.
 */
package com.quarinia.audio.util;

import android.content.Context;

import com.quarinia.audio.content.a.DefaultPresetCreator;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.R;

public class DefaultPresetLoader {
    public static UserPreset loadDefault(Context context) {
        final String presetFileName = "default_preset.csv";
        // The CSV must yield at least one preset; an empty result makes index 0 throw
        // ArrayIndexOutOfBoundsException.
        final UserPreset defaultPreset =
                (UserPreset) DefaultPresetCreator.loadPresetsFromCsv(context, presetFileName).toArray()[0];
        defaultPreset.setName(context.getString(R.string.preset_default_name));
        defaultPreset.setCustomEq(true);

        // fixed id of the default preset
        defaultPreset.setId(-22L);
        return defaultPreset;
    }
}
