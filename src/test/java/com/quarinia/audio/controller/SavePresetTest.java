/*
 * Exercises SavePresetActivity_ under Robolectric against the presets database, read through
 * AppPresetManager and SharedUserPresetContentManager. setUp loads stored preset 3, sets its third
 * band to 6 dB in memory and marks it modified. open hands that preset and four mode flags to the
 * screen through its generated intent builder. save fills in the name and description and clicks
 * the save menu item; the tests then wait for the screen to finish and read back the database and
 * the result intent. Picture tests go through choosePicture, which opens the picture sheet and
 * captures the picker intent, and they answer it with receiveResult. Copied own photos are found
 * as files matching pictureFiles' pattern.
 */
package com.quarinia.audio.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quarinia.audio.Host;
import com.quarinia.audio.R;
import com.quarinia.audio.content.SharedUserPresetContentManager;
import com.quarinia.audio.content.preset.AppPresetManager;
import com.quarinia.audio.host.BluetoothHost;
import com.quarinia.audio.model.UserPreset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import static com.quarinia.audio.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The save screen (C5) and the preset's picture (C6): what reaches the database, the result the
 * screen hands back, and the picture files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothHost.DeviceShadow.class, BluetoothHost.AdapterShadow.class})
public class SavePresetTest {

    // Used both to load the preset being edited and to read back what the save stored.
    private AppPresetManager presets;
    /** The stored "Vocal" preset as the equalizer hands it on: band 3 dragged to +6 dB. */
    private UserPreset edited;
    // Built by open. Each test calls open before save, choosePicture or assertResult.
    private ActivityController<SavePresetActivity_> controller;
    private SavePresetActivity_ activity;

    @Before
    public void setUp() {
        // The tests rely on preset 3 starting as Vocal, with its third band at 3 dB and the icon
        // icon_photo_3, as their assertions show.
        Host.resetAppState();
        BluetoothHost.install();
        presets = AppPresetManager.getInstance(RuntimeEnvironment.getApplication());
        // Index 2 below is the third band. The change stays in memory and is not stored, which the
        // tests use to tell saved bands from stored ones.
        edited = presets.getPreset(3);
        edited.getPresetBands().get(2).setDb(6f);
        edited.setModified(true);
    }

    // The flags pick the save mode. The tests pass (false, false, true, true) to save as new,
    // (false, true, true, false) to update in place with bands, and (true, true, false, false) to
    // update only the details with bands reloaded.
    private void open(boolean reloadFromDatabase, boolean updatePreset, boolean updateBands, boolean saveAsNew) {
        Intent intent = new SavePresetActivity_.SavePresetIntentBuilder(RuntimeEnvironment.getApplication())
                .preset(edited)
                .reloadFromDatabase(reloadFromDatabase)
                .updatePreset(updatePreset)
                .updateBands(updateBands)
                .saveAsNewPreset(saveAsNew)
                .get();
        controller = Robolectric.buildActivity(SavePresetActivity_.class, intent).setup();
        activity = controller.get();
    }

    private void save(String name, String description) {
        ((EditText) activity.findViewById(R.id.text_preset_name_to_save)).setText(name);
        ((EditText) activity.findViewById(R.id.text_preset_description)).setText(description);
        // The save finishes the screen later, so callers wait with idleUntil.
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
    }

    @Test
    public void savingAsNewStoresACopyAndHandsBackItsId() {
        // The copy must carry the 6 dB band while preset 3 keeps its stored 3 dB. The result must
        // report saved, not updated, with the copy's id.
        open(false, false, true, true);
        save("Road trip", "For the car");
        idleUntil("the save", activity::isFinishing);

        UserPreset stored = find("Road trip");
        assertEquals("For the car", stored.getDescription());
        assertTrue(stored.isRemovable() && stored.isCustomEq());
        assertEquals(6f, presets.getPreset(stored.getId()).getPresetBands().get(2).getDb(), 0f);
        assertEquals(3f, presets.getPreset(3).getPresetBands().get(2).getDb(), 0f);
        assertResult(true, false, stored.getId());
        // After handing back the result, the new preset must also become the active one.
        idleUntil("the new preset installed", () -> presets.getActivePresetId() == stored.getId());
    }

    @Test
    public void savingInPlaceUpdatesThePresetAndItsBands() {
        // Updating in place renames preset 3 and stores its edited band without adding a row, so
        // the count stays at five.
        open(false, true, true, false);
        save("Vocal 2", "Clearer voices.");
        idleUntil("the save", activity::isFinishing);

        UserPreset stored = presets.getPreset(3);
        assertEquals("Vocal 2", stored.getName());
        assertEquals(6f, stored.getPresetBands().get(2).getDb(), 0f);
        assertEquals(5, count());
        assertResult(true, true, 3);
    }

    @Test
    public void editingDetailsKeepsTheStoredBands() {
        // With reloadFromDatabase on and updateBands off, only name and description are written.
        // The third band therefore keeps its stored 3 dB, not the edited 6 dB.
        open(true, true, false, false);
        save("Voices", "Only the name is new.");
        idleUntil("the save", activity::isFinishing);

        UserPreset stored = presets.getPreset(3);
        assertEquals("Voices", stored.getName());
        assertEquals(3f, stored.getPresetBands().get(2).getDb(), 0f);
        assertResult(true, true, 3);
    }

    @Test
    public void anEmptyNameIsRefused() {
        open(false, true, true, false);
        // A name made only of spaces counts as empty.
        save("  ", "");
        idleUntil("a moment", () -> true);

        TextInputLayout nameLayout = activity.findViewById(R.id.text_input_layout_preset_name_to_save);
        // getError returns a CharSequence, so String.valueOf compares it as text. An unset error
        // becomes the string "null" and fails the check.
        assertEquals(activity.getString(R.string.save_preset_name_error), String.valueOf(nameLayout.getError()));
        assertFalse(activity.isFinishing());
        assertEquals("Vocal", presets.getPreset(3).getName());
    }

    @Test
    public void aStockPhotoBecomesThePresetsPicture() {
        open(false, true, true, false);
        // The stock-photos row must open PhotosSelectorActivity_ for a result.
        Intent picker = choosePicture(R.string.save_preset_photo_app_photos);
        assertEquals(PhotosSelectorActivity_.class.getName(), picker.getComponent().getClassName());

        PhotosSelectorActivity_ photos = Robolectric.buildActivity(PhotosSelectorActivity_.class, picker).setup().get();
        RecyclerView grid = photos.findViewById(R.id.photos_recycler_view);
        // Clicks the image at adapter position 4. The stored icon becomes icon_photo_5, one above
        // the zero-based position.
        grid.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.photo_selector_image).performClick();
        ShadowActivity photosShadow = shadowOf(photos);
        assertEquals(Activity.RESULT_OK, photosShadow.getResultCode());

        // Returns the picker's code and intent to the save screen as if the picker had finished.
        shadowOf(activity).receiveResult(picker, photosShadow.getResultCode(), photosShadow.getResultIntent());
        save("Vocal", "Clearer voices.");
        idleUntil("the save", activity::isFinishing);
        assertEquals("icon_photo_5", presets.getPreset(3).getIcon());
    }

    @Test
    public void anOwnPhotoIsCopiedIntoTheAppFiles() {
        open(false, true, true, false);
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        pickOwnPhoto(files);

        save("Vocal", "Clearer voices.");
        idleUntil("the save", activity::isFinishing);
        // An own photo is stored as "file:", then the files directory, a slash and the single
        // copied file's name.
        assertEquals("file:" + files + "/" + pictureFiles(files)[0], presets.getPreset(3).getIcon());
    }

    @Test
    public void anOwnPhotoLeftUnsavedIsRemoved() {
        open(false, true, true, false);
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        pickOwnPhoto(files);

        // Leaving with Back and destroying the screen without saving must delete the copied file
        // and keep preset 3's stock icon.
        activity.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals(0, pictureFiles(files).length);
        assertEquals("icon_photo_3", presets.getPreset(3).getIcon());
    }

    /** Picks a picture from the device's photos and waits until the app has its own copy. */
    private void pickOwnPhoto(File files) {
        Intent picker = choosePicture(R.string.save_preset_photo_own_photo);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // This URI is served by the shadow content resolver registered below.
        Uri uri = Uri.parse("content://photos.test/beach.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64 by 48 bitmap compressed to PNG supplies real image bytes. The supplier opens a
        // fresh stream over them on each call, so repeated reads work.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The copy is made asynchronously, so the test waits until exactly one matching file
        // exists.
        idleUntil("the copied photo", () -> pictureFiles(files).length == 1);
    }

    private static String[] pictureFiles(File dir) {
        // Matches preset_image_ followed by 36 lowercase hex digits or dashes, the length of a
        // UUID in text form, and .jpg. File.list returns null when the directory can't be read,
        // and that becomes an empty array.
        String[] names = dir.list((d, name) -> name.matches("preset_image_[0-9a-f-]{36}\\.jpg"));
        return names == null ? new String[0] : names;
    }

    /** The photo button opens the picture sheet; the chosen row starts a picker for a result. */
    private Intent choosePicture(int label) {
        // The sheet must be visible before its rows are searched.
        activity.findViewById(R.id.add_preset_image_button).performClick();
        View sheet = activity.findViewById(R.id.full_dialog);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        ViewGroup rows = activity.findViewById(R.id.full_dialog_menu_list);
        // Clicks every row whose label equals the wanted string.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.full_dialog_menu_item_label);
            if (text.getText().toString().equals(activity.getString(label))) {
                rows.getChildAt(i).performClick();
            }
        }
        // Takes the intent the clicked row started for a result, removing it from the shadow's
        // queue.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    // Each boolean default is the opposite of the expected value, and the id default is -1. A
    // missing extra therefore fails instead of passing by default.
    private void assertResult(boolean saved, boolean updated, long id) {
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(saved, result.getBooleanExtra("com.quarinia.audio.controller.SavePresetActivity.presetSaved", !saved));
        assertEquals(updated, result.getBooleanExtra("com.quarinia.audio.controller.SavePresetActivity.presetUpdated", !updated));
        assertEquals(id, result.getLongExtra("com.quarinia.audio.controller.SavePresetActivity.savedPresetId", -1));
    }

    // Searches every stored preset, via getPresets(null), for the first with exactly this name.
    // The test fails if there is none.
    private static UserPreset find(String name) {
        for (UserPreset preset : SharedUserPresetContentManager.getInstance(RuntimeEnvironment.getApplication()).getPresets(null)) {
            if (preset.getName().equals(name)) {
                return preset;
            }
        }
        throw new AssertionError("no preset named " + name);
    }

    private static int count() {
        return SharedUserPresetContentManager.getInstance(RuntimeEnvironment.getApplication()).getPresets(null).size();
    }
}
