/*
 * Builds UserPreset objects, with their equalizer bands, from text assets in either a JSON array
 * form translated through PresetTranslator or a CSV form with one preset per row. Both loaders
 * read the asset as UTF-8, parse it, and collect the results into a HashSet. Presets that are
 * equal under UserPreset's equals therefore collapse into one, and iteration order does not follow
 * file order. IOExceptions are logged and give an empty set, while malformed JSON or number cells
 * propagate as unchecked exceptions.
 */
package com.quarinia.audio.content.a;

import android.content.Context;

import com.google.gson.Gson;
import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.preset.PresetTranslator;
import com.quarinia.audio.rest.model.JaybirdPredefinedPreset;
import com.quarinia.audio.util.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;

public class DefaultPresetCreator {

    public static Set<UserPreset> loadPresetsFromJson(Context context, String jsonDataAssetName) {
        // This empty set is returned only when reading fails; on success the parsed set is
        // returned directly.
        final Set<UserPreset> presets = new HashSet<UserPreset>();
        try {
            final String jsonPresets = readAssetText(context, jsonDataAssetName);
            return parseJsonPresets(jsonPresets);
        } catch (IOException e) {
            Logger.error("DefaultPresetCreator", "There was a problem reading the default preset data from JSON file " +
                    jsonDataAssetName, e);
        }
        return presets;
    }

    protected static Set<UserPreset> parseJsonPresets(String presetJson) {
        final Set<UserPreset> presets = new HashSet<UserPreset>();
        // Strips newline characters from the text before handing it to Gson.
        presetJson = presetJson.replaceAll("\\n", "");
        final JaybirdPredefinedPreset[] jaybirdPredefinedPresets = new Gson().fromJson(presetJson,
                JaybirdPredefinedPreset[].class);
        // Each predefined entry is translated into exactly one UserPreset.
        for (JaybirdPredefinedPreset predefinedPreset : jaybirdPredefinedPresets) {
            presets.add(PresetTranslator.translatePredefined(predefinedPreset));
        }
        return presets;
    }

    public static Set<UserPreset> loadPresetsFromCsv(Context context, String csvDataAssetName) {
        Set<UserPreset> presets = new HashSet<UserPreset>();
        try {
            presets = parseCsvPresets(readAssetText(context, csvDataAssetName));
        } catch (IOException e) {
            Logger.error("DefaultPresetCreator", "There was a problem reading the default preset data from csv file " +
                    csvDataAssetName, e);
        }
        return presets;
    }

    protected static Set<UserPreset> parseCsvPresets(String csvValue) throws IOException {
        final Set<UserPreset> presets = new HashSet<UserPreset>();
        Logger.debug("DefaultPresetCreator", "csvValue: \n" + csvValue);
        // An empty header array makes the parser take the first record as the column names, so the
        // CSV must start with a header row naming id, preset_name, the band columns and the flag
        // columns read in presetFromRow.
        final CSVParser presetCsv = CSVParser.parse(csvValue, CSVFormat.DEFAULT.withHeader(new String[]{}));
        // getRecords reads every remaining row into memory at once.
        final List<CSVRecord> presetCsvRecords = presetCsv.getRecords();

        for (CSVRecord presetCsvRecord : presetCsvRecords) {
            presets.add(presetFromRow(presetCsvRecord));
        }
        return presets;
    }

    private static String readAssetText(Context context, String textDataAssetName) throws IOException {
        final InputStream is = context.getResources().getAssets().open(textDataAssetName);
        try {
            // Decoded as UTF-8; the finally block closes the asset stream even when reading
            // throws.
            return IOUtils.toString(new BufferedInputStream(is), "UTF-8");
        } finally {
            is.close();
        }
    }

    /**
     * Builds one preset from a row: first five bands numbered 1 to 5 from the band_N_hz, band_N_db
     * and band_N_q columns, then the scalar fields, then the icon and flag columns.
     */
    private static UserPreset presetFromRow(CSVRecord csvPresetRow) {
        final List<PresetBand> presetBands = new ArrayList<PresetBand>(5);

        presetBands.add(bandFromRow(1, csvPresetRow, "band_1_hz", "band_1_db", "band_1_q"));
        presetBands.add(bandFromRow(2, csvPresetRow, "band_2_hz", "band_2_db", "band_2_q"));
        presetBands.add(bandFromRow(3, csvPresetRow, "band_3_hz", "band_3_db", "band_3_q"));
        presetBands.add(bandFromRow(4, csvPresetRow, "band_4_hz", "band_4_db", "band_4_q"));
        presetBands.add(bandFromRow(5, csvPresetRow, "band_5_hz", "band_5_db", "band_5_q"));

        final long id = getLongValue(csvPresetRow, "id");
        final int preset_order = getIntValue(csvPresetRow, "preset_order");
        final String preset_name = csvPresetRow.get("preset_name");
        // Boolean.parseBoolean yields true only for "true" in any letter case; a blank cell or
        // other text such as "1" or "yes" reads as false.
        final boolean base_boost = Boolean.parseBoolean(csvPresetRow.get("bass_boost"));
        final boolean loudness_enhancer = Boolean.parseBoolean(csvPresetRow.get("loundness_enhancer"));

        final UserPreset userPreset = createPreset(id, preset_order, preset_name, presetBands, base_boost,
                loudness_enhancer);

        final String iconKey = csvPresetRow.get("preset_icon");
        final boolean removable = Boolean.parseBoolean(csvPresetRow.get("removable"));
        final boolean defaultPreset = Boolean.parseBoolean(csvPresetRow.get("default_preset"));
        final boolean predefinedPreset = Boolean.parseBoolean(csvPresetRow.get("predefined_preset"));

        applyPresetFlags(userPreset, iconKey, removable, defaultPreset, predefinedPreset);
        return userPreset;
    }

    private static long getLongValue(final CSVRecord csvPresetRow, final String columnName) {
        // Long.parseLong throws NumberFormatException for a blank or non-numeric cell, and nothing
        // in this class catches it.
        return Long.parseLong(csvPresetRow.get(columnName));
    }

    private static int getIntValue(final CSVRecord csvPresetRow, final String columnName) {
        return Integer.parseInt(csvPresetRow.get(columnName));
    }

    private static float getFloatValue(final CSVRecord csvPresetRow, final String columnName) {
        return Float.parseFloat(csvPresetRow.get(columnName));
    }

    /**
     * For example, band 2 with cells 250, -3.5 and 0.7 gives PresetBand(2, 250f, -3.5f, 0.7f).
     */
    private static PresetBand bandFromRow(final int band, final CSVRecord csvPresetRow, final String hzColumnName, final
    String dbColumnName, final String qColumnName) {
        final float hz = getFloatValue(csvPresetRow, hzColumnName);
        final float db = getFloatValue(csvPresetRow, dbColumnName);
        final float q = getFloatValue(csvPresetRow, qColumnName);

        return new PresetBand(band, hz, db, q);
    }

    private static UserPreset createPreset(final long id, final int preset_order, final String preset_name, final
    List<PresetBand> presetBands, final boolean baseBoost, final boolean loudnessEnhacer) {
        // The id comes from the CSV row rather than being left unset, and every CSV preset gets
        // version 1.
        final UserPreset preset = new UserPreset(preset_name, false);
        preset.setId(id);
        preset.setOrder(preset_order);
        preset.setBaseBoost(baseBoost);
        preset.setLoudnessEnhancer(loudnessEnhacer);
        preset.setPresetBands(presetBands);
        preset.setVersion(1);
        return preset;
    }

    private static void applyPresetFlags(final UserPreset preset, final String iconKey, final boolean removable,
                                         final boolean defaultPreset, final boolean predefinedPreset) {
        // The icon key is stored as read, including an empty cell.
        preset.setIcon(iconKey);
        preset.setRemovable(removable);
        preset.setDefaultPreset(defaultPreset);
        preset.setPredefinedPreset(predefinedPreset);
    }
}
