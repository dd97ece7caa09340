/*
 * Turns predefined-preset JSON into a UserPreset through Gson and
 * PresetTranslator.translatePredefined, then checks the result. The checks cover how band values
 * are clamped, that only exactly five complete bands are accepted, and how the image field becomes
 * an icon name. translate wraps the given band list and image in a fixed preset (id 7, name Rock,
 * order 3), so each test varies only those two parts. The last test opens a fresh DatabaseHelper
 * and counts the presets and bands it was seeded with.
 */
package com.quarinia.audio.preset;

import com.google.gson.Gson;
import com.quarinia.audio.content.a.DatabaseHelper;
import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.rest.model.JaybirdPredefinedPreset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Predefined presets from JSON: band clamping, the five-band rule, icon names, and the seeded database. */
@RunWith(RobolectricTestRunner.class) // the translator logs through Logger; the seed needs a database
public class PresetTranslatorTest {

    /**
     * One complete band (1000 Hz, 0 dB, Q 1), repeated to build band lists of a chosen length.
     */
    private static final String BAND = "{\"frequency\":1000,\"gain\":0,\"q\":1}";

    private static UserPreset translate(String bands, String image) {
        String json = "{\"id\":7,\"name\":\"Rock\",\"order\":3,\"defaultPreset\":false,\"removable\":true,"
                + "\"image\":\"" + image + "\",\"values\":[" + bands + "]}";
        // Gson maps the text onto the REST model, and the translator returns a UserPreset, or null
        // when it rejects the preset.
        return PresetTranslator.translatePredefined(new Gson().fromJson(json, JaybirdPredefinedPreset.class));
    }

    private static void assertBand(float hz, float db, float q, PresetBand band) {
        // A delta of 0 demands exact values, so clamped bands must land precisely on the limits,
        // not merely near them.
        assertEquals(hz, band.getHz(), 0f);
        assertEquals(db, band.getDb(), 0f);
        assertEquals(q, band.getQ(), 0f);
    }

    @Test
    public void bandValuesAreClampedToTheHeadsetLimits() {
        // The asserts bound frequency to 20–20000, gain to −12–12 and Q to 0.25–8. Bands one and
        // two lie outside every limit, bands three and four sit exactly on them, and band five
        // lies inside and passes unchanged.
        UserPreset preset = translate("{\"frequency\":5,\"gain\":15,\"q\":0.1},"
                + "{\"frequency\":30000,\"gain\":-20,\"q\":10},"
                + "{\"frequency\":20,\"gain\":-12,\"q\":0.25},"
                + "{\"frequency\":20000,\"gain\":12,\"q\":8},"
                + "{\"frequency\":440,\"gain\":-3.5,\"q\":1.4}", "icon_photo_1");
        List<PresetBand> bands = preset.getPresetBands();
        assertBand(20, 12, 0.25f, bands.get(0));
        assertBand(20000, -12, 8, bands.get(1));
        assertBand(20, -12, 0.25f, bands.get(2));
        assertBand(20000, 12, 8, bands.get(3));
        assertBand(440, -3.5f, 1.4f, bands.get(4));
        // Band numbers count from 1, so the fifth band in the list is number 5.
        assertEquals(5, bands.get(4).getBandNumber());
        // The predefined flag is set by the translator; removable comes through from the JSON's
        // true.
        assertTrue(preset.isPredefinedPreset() && preset.isRemovable());
    }

    @Test
    public void presetWithoutFiveCompleteBandsIsRejected() {
        String four = BAND + "," + BAND + "," + BAND + "," + BAND;
        // Four bands, six bands, and five bands where the last lacks q are all rejected with null.
        assertNull(translate(four, "x"));
        assertNull(translate(four + "," + BAND + "," + BAND, "x"));
        assertNull(translate(four + ",{\"frequency\":1000,\"gain\":0}", "x"));
    }

    @Test
    public void iconUrlIsReducedToItsFileNameAndPlainNamesAreKept() {
        String five = BAND + "," + BAND + "," + BAND + "," + BAND + "," + BAND;
        // A URL is cut down to its file name, while a plain name without a path passes through
        // unchanged.
        assertEquals("mysoundrock_img02.png",
                translate(five, "https://cdn.example.com/presets/mysoundrock_img02.png").getIcon());
        assertEquals("icon_photo_1", translate(five, "icon_photo_1").getIcon());
    }

    @Test
    public void newDatabaseIsSeededWithFivePresetsOneOfThemDefault() throws Exception {
        // Building the helper on the Robolectric application creates and seeds a new database; the
        // finally block closes it even when an assert fails.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        try {
            List<UserPreset> presets = helper.getDao(UserPreset.class).queryForAll();
            assertEquals(5, presets.size());
            int defaults = 0;
            for (UserPreset p : presets) {
                if (p.isDefaultPreset()) {
                    defaults++;
                    assertEquals("Flat", p.getName());
                }
            }
            assertEquals(1, defaults);
            // Five presets times five bands each gives 25 band rows.
            assertEquals(25, helper.getDao(PresetBand.class).countOf());
        } finally {
            helper.close();
        }
    }
}
