/*
 * Robolectric checks of small utilities. They cover SharedPreferenceAccessor defaults and round
 * trips, and TextSplicer. They also exercise the InputFilter that RenameHeadphonesDialog keeps in
 * TextInputDialog's private field, icon-name lookup in SingletonPresetImageHandler, and the
 * logger's local file, which gets one line per message.
 */
package com.quarinia.audio.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannedString;

import com.a.equalizer.DeviceType;
import com.quarinia.audio.R;
import com.quarinia.audio.imageloading.ImageHandler;
import com.quarinia.audio.imageloading.ImageLoader;
import com.quarinia.audio.imageloading.SingletonPresetImageHandler;
import com.quarinia.audio.logging.LogLevel;
import com.quarinia.audio.logging.LogglyLogger;
import com.quarinia.audio.ui.RenameHeadphonesDialog;
import com.quarinia.audio.ui.TextInputDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Preference defaults as the app reads them, the whole-text check behind the rename field, icon
 * names and the local log file.
 */
@RunWith(RobolectricTestRunner.class) // preferences need a Context; the accessor and the filter log
public class UtilRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unsetPreferencesGiveTheirDefaults() {
        // Unset keys read as notifications on, service control off, and null for the logging id,
        // fit mode and headset type.
        assertTrue(SharedPreferenceAccessor.isDisplayBatteryNotifications(context));
        assertFalse(SharedPreferenceAccessor.isControllingHeadsetService(context));
        assertNull(SharedPreferenceAccessor.getUserLoggingId(context));
        assertNull(SharedPreferenceAccessor.getDashboardPresetImageFitMode(context));
        assertNull(SharedPreferenceAccessor.getLastConnectedHeadsetType(context));
    }

    @Test
    public void storedPreferencesAreReadBack() {
        SharedPreferenceAccessor.setDisplayBatteryNotifications(context, false);
        SharedPreferenceAccessor.setControllingHeadsetService(context, true);
        SharedPreferenceAccessor.setUserLoggingId(context, 42L);
        SharedPreferenceAccessor.setDashboardPresetImageFitMode(context, ImageLoader.ScaleMode.CROP);
        SharedPreferenceAccessor.setLastConnectedHeadsetType(context, DeviceType.FREEDOM);

        assertFalse(SharedPreferenceAccessor.isDisplayBatteryNotifications(context));
        assertTrue(SharedPreferenceAccessor.isControllingHeadsetService(context));
        assertEquals(Long.valueOf(42L), SharedPreferenceAccessor.getUserLoggingId(context));
        assertEquals(ImageLoader.ScaleMode.CROP, SharedPreferenceAccessor.getDashboardPresetImageFitMode(context));
        assertEquals(DeviceType.FREEDOM, SharedPreferenceAccessor.getLastConnectedHeadsetType(context));

        // Resetting the paired-headphone state clears the stored headset type.
        SharedPreferenceAccessor.resetPreviouslyPairedHeadphones(context);
        assertNull(SharedPreferenceAccessor.getLastConnectedHeadsetType(context));
    }

    @Test
    public void spliceInsertsReplacesAndDeletes() {
        // splice replaces dest[dstart, dend) with source[start, end): "XY" inserted at 2 gives
        // "abXYc", "Y" replacing "b" gives "aYc", and an empty source over "ab" leaves "c".
        assertEquals("abXYc", TextSplicer.splice("XY", 0, 2, "abc", 2, 2));
        assertEquals("aYc", TextSplicer.splice("XYZ", 1, 2, "abc", 1, 2));
        assertEquals("c", TextSplicer.splice("", 0, 0, "abc", 0, 2));
    }

    private static CharSequence edit(InputFilter filter, String source, String dest, int dstart, int dend) {
        // Calls the filter as Android does, with the whole source and the current text as a
        // Spanned; the result is the text to insert, or "" when the edit is refused.
        return filter.filter(source, 0, source.length(), new SpannedString(dest), dstart, dend);
    }

    @Test
    public void renameFieldRejectsEditsThatMakeTheWholeNameInvalid() throws Exception {
        // The filter is a private field, so reflection reads it from a real dialog.
        Field field = TextInputDialog.class.getDeclaredField("filter");
        field.setAccessible(true);
        InputFilter filter = (InputFilter) field.get(new RenameHeadphonesDialog(context));

        String twenty = "12345678901234567890";
        assertEquals("b", edit(filter, "b", "ac", 1, 1).toString());
        // Twenty one-byte characters is the limit; a 21st is refused, while replacing the last
        // character keeps 20 and is allowed.
        assertEquals("", edit(filter, "x", twenty, 20, 20).toString());         // 21 bytes
        assertEquals("x", edit(filter, "x", twenty, 19, 20).toString());        // replaces the last char
        // A comma is refused wherever the length allows it.
        assertEquals("", edit(filter, ",", "ab", 2, 2).toString());
        // é takes two bytes in UTF-8, so 18 + 2·2 = 22 bytes, over the limit.
        assertEquals("", edit(filter, "\u00e9\u00e9", "123456789012345678", 18, 18).toString()); // 22 bytes
    }

    @Test
    public void iconNamesFindTheirDrawableWhateverTheCaseAndUnknownOnesThePlaceholder() {
        ImageHandler images = SingletonPresetImageHandler.getInstance(context);
        // The name is matched after trimming and regardless of case.
        assertEquals(R.drawable.icon_photo_1, images.getResourceId(" Icon_Photo_1 "));
        // Unknown names fall back to the default tile image.
        assertEquals(R.drawable.tile_default_image, images.getResourceId("icon_no_such_photo"));
    }

    @Test
    public void eachLoggedMessageIsALineOfTheLocalLog() throws Exception {
        // The file is deleted first so the two messages are its only lines.
        File log = new File(context.getFilesDir(), "UECustomLog.txt");
        log.delete();
        LogglyLogger logger = new LogglyLogger();
        logger.log(LogLevel.INFO, "Test", "first", null, null);
        logger.log(LogLevel.WARN, "Test", "second", null, null);
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        // Only the " : message" ending is checked; whatever each line starts with is left
        // unchecked.
        assertTrue(lines.get(0), lines.get(0).endsWith(" : first"));
        assertTrue(lines.get(1), lines.get(1).endsWith(" : second"));
    }
}
