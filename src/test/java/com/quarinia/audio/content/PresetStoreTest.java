/*
 * Checks the preset store behind the app's preset manager against a freshly seeded database. It
 * covers the seeded rows and their bands, matching a headset's EQ back to a preset, band queries
 * built from a Bundle, deletion, and turning a preset into headset EQ settings. Before each test,
 * process-wide singletons and the database helper are reset, then the manager and the user-preset
 * content manager are fetched for this test's Application. names() and named() read every preset
 * through an empty query Bundle. Selection and deletion finish asynchronously, so that test polls
 * with idleUntil.
 */
package com.quarinia.audio.content;

import android.app.Application;
import android.os.Bundle;

import com.a.equalizer.EqConverter;
import com.a.equalizer.EqSettings;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.quarinia.audio.Host;
import com.quarinia.audio.content.a.DatabaseHelper;
import com.quarinia.audio.content.preset.AppPresetManager;
import com.quarinia.audio.content.preset.PresetManager;
import com.quarinia.audio.controller.IntentExtra;
import com.quarinia.audio.host.BluetoothHost;
import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.model.UserPreset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.quarinia.audio.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The preset database as the app's preset manager uses it: seeding, EQ matching and deletion.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothHost.DeviceShadow.class, BluetoothHost.AdapterShadow.class})
public class PresetStoreTest {

    /** The seeded "Bass boost" preset as the headset reports it: +6 dB at 60 Hz, +3 dB at 250 Hz, Q 1. */
    private static final String BASS_BOOST = "000000B0003C100600FA100303E810000FA010002EE01000";

    // The Application whose data directory holds this test's database.
    private final Application app = RuntimeEnvironment.getApplication();
    private PresetManager presets;
    private UserPresetContentManager store;

    // The reset must come before getInstance, or both managers would be the singletons built for
    // an earlier test's Application.
    @Before
    public void openTheDatabase() {
        Host.resetAppState();
        BluetoothHost.install();
        presets = AppPresetManager.getInstance(app);
        store = SharedUserPresetContentManager.getInstance(app);
    }

    // Names in the order the store returns them for an empty Bundle; the assertions rely on that
    // order being the seeded order.
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (UserPreset preset : store.getPresets(new Bundle())) {
            names.add(preset.getName());
        }
        return names;
    }

    // Linear search by exact name that fails the test rather than returning null.
    private UserPreset named(String name) {
        for (UserPreset preset : store.getPresets(new Bundle())) {
            if (preset.getName().equals(name)) {
                return preset;
            }
        }
        throw new AssertionError("no preset " + name);
    }

    @Test
    public void theDatabaseIsSeededFromTheAsset() {
        // The five seeded presets, in the order they were seeded.
        assertEquals(Arrays.asList("Flat", "Bass boost", "Vocal", "Treble", "Warm"), names());
        UserPreset flat = named("Flat");
        // Flat is the default and cannot be removed; other seeded presets, such as Warm, can.
        assertTrue(flat.isDefaultPreset());
        assertFalse(flat.isRemovable());
        assertTrue(named("Warm").isRemovable());
        // Before any selection, the current preset is the default.
        assertEquals("Flat", presets.getCurrentPreset().getName());

        List<PresetBand> bands = presets.loadPresetBands(named("Bass boost"));
        assertEquals(5, bands.size());
        assertEquals(Arrays.asList(60f, 250f, 1000f, 4000f, 12000f),
                Arrays.asList(bands.get(0).getHz(), bands.get(1).getHz(), bands.get(2).getHz(), bands.get(3).getHz(), bands.get(4).getHz()));
        assertEquals(Arrays.asList(6f, 3f, 0f, 0f, 0f),
                Arrays.asList(bands.get(0).getDb(), bands.get(1).getDb(), bands.get(2).getDb(), bands.get(3).getDb(), bands.get(4).getDb()));
        // Delta 0: the stored Q must be exactly 1.
        assertEquals(1f, bands.get(4).getQ(), 0f);
    }

    @Test
    public void theHeadsetsEqMatchesAPresetOnlyWithEqualFlagsAndBands() {
        // Boxing the id into a Long lets equals compare it with the manager's nullable result; the
        // lines after this one each change one field and expect null.
        assertEquals(Long.valueOf(named("Bass boost").getId()), presets.findPresetIdByEq(EqConverter.parseEqString(BASS_BOOST)));
        // bass boost flag set
        assertNull(presets.findPresetIdByEq(EqConverter.parseEqString("000000B2" + BASS_BOOST.substring(8))));
        // 61 Hz instead of 60 Hz in band 1
        assertNull(presets.findPresetIdByEq(EqConverter.parseEqString(BASS_BOOST.replace("003C1006", "003D1006"))));
        // +5 dB instead of +6 dB in band 1
        assertNull(presets.findPresetIdByEq(EqConverter.parseEqString(BASS_BOOST.replace("003C1006", "003C1005"))));
        // Q 2 instead of Q 1 in band 3
        assertNull(presets.findPresetIdByEq(EqConverter.parseEqString(BASS_BOOST.replace("03E81000", "03E82000"))));
    }

    @Test
    public void aPresetsBandsMatchedAgainstAnEqAreOnlyItsOwn() {
        long bassBoost = named("Bass boost").getId();
        // The query carries the preset to match, the match flag, the id of every preset, and
        // parallel Hz and dB arrays.
        Bundle args = new Bundle();
        args.putLong(IntentExtra.USER_PRESET_DB_ID.getValue(), bassBoost);
        args.putBoolean(IntentExtra.EQ_MATCH.getValue(), true);
        List<UserPreset> all = store.getPresets(new Bundle());
        long[] ids = new long[all.size()];
        // Copies the ids in store order into the primitive array that the Bundle key takes.
        for (int i = 0; i < ids.length; i++) {
            ids[i] = all.get(i).getId();
        }
        args.putLongArray(IntentExtra.USER_PRESET_IDS.getValue(), ids);
        // Flat's bands: Bass boost shares the 0 dB at 1000, 4000 and 12000 Hz.
        args.putIntArray(IntentExtra.HZ_ARRAY.getValue(), new int[]{60, 250, 1000, 4000, 12000});
        args.putIntArray(IntentExtra.DB_ARRAY.getValue(), new int[]{0, 0, 0, 0, 0});
        List<PresetBand> bands = SharedPresetBandContentManager.getInstance(app).findBands(args);
        // Three matches, all owned by Bass boost, even though every preset id was passed and
        // Flat's own bands equal the arrays too.
        assertEquals(3, bands.size());
        for (PresetBand band : bands) {
            assertEquals(bassBoost, (long) band.getUserPresetId());
        }
    }

    @Test
    public void deletingTheInstalledPresetHidesItForGoodAndInstallsTheDefault() throws Exception {
        final UserPreset vocal = named("Vocal");
        // Installing Vocal first makes the deleted preset the installed one.
        presets.selectPreset(vocal);
        // Selection completes off the main thread, so this polls until the store reports Vocal as
        // installed.
        idleUntil("Vocal installed", () -> "Vocal".equals(store.findInstalledPreset().getName()));

        // Deleting the installed preset must install the default in its place, also
        // asynchronously.
        presets.deletePreset(vocal);
        final long flat = named("Flat").getId();
        idleUntil("the default installed", () -> store.findForId(flat).isInstalled());
        assertEquals(Arrays.asList("Flat", "Bass boost", "Treble", "Warm"), names());
        // Through the store, the deleted row is hidden and a lookup by id returns null.
        assertNull(store.findForId(vocal.getId()));
        // Reads the raw table through ORMLite, past the store, to show the row is kept with its
        // to-be-deleted flag set.
        Dao<UserPreset, Long> rows = OpenHelperManager.getHelper(app, DatabaseHelper.class).getDao(UserPreset.class);
        UserPreset row = rows.queryForId(vocal.getId());
        assertTrue(row.isToBeDeleted());
    }

    @Test
    public void thePresetSentToTheHeadsetCarriesItsFlagsAndBandsInBandOrder() {
        // A removable user preset with both flags set and its bands listed out of order.
        UserPreset preset = new UserPreset("Own", true);
        preset.setBaseBoost(true);
        preset.setLoudnessEnhancer(true);
        preset.setPresetBands(new ArrayList<>(Arrays.asList(new PresetBand(2, 250, -3, 1.38f),
                new PresetBand(1, 60, 6, 0.69f), new PresetBand(5, 12000, 12, 0.5f),
                new PresetBand(3, 1000, 0, 2), new PresetBand(4, 4000, -12, 1))));
        // The result's slots 0 to 4 follow 60, 250, 1000, 4000 and 12000 Hz, matching each band's
        // first constructor argument 1 to 5 rather than the list order.
        EqSettings eq = PresetManager.convertToEqPreset(preset);
        // Both flags set on the preset come out set in the EQ settings.
        assertTrue(eq.getBit2Flag());
        assertTrue(eq.getBit1Flag());
        assertEquals(60, eq.getFrequency((byte) 0));
        assertEquals(6, eq.getGain((byte) 0));
        assertEquals(250, eq.getFrequency((byte) 1));
        // Slot 3 holds the 4000 Hz band, with its -12 dB gain.
        assertEquals(-12, eq.getGain((byte) 3));
        assertEquals(12000, eq.getFrequency((byte) 4));
    }
}
