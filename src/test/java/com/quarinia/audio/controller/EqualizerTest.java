/*
 * Drives the Equalizer activity under Robolectric against a StandInHeadset and judges every
 * outcome by the EQ payload the headset last received, parsed with EqConverter into five gains.
 * Each test starts from connectAndOpen, which resets app state, pairs the headset, binds
 * HeadsetServiceManager, connects, opens preset 3 and waits until its gains reach the headset,
 * then draws one frame. Gestures are built from raw MotionEvent sequences by tap and drag, and
 * each check on the headset sits inside idleUntil because commands reach it only as the looper
 * runs. Save tests follow a sheet row to the SavePresetActivity intent, build that screen by hand
 * and feed its result back to the editor.
 */
package com.quarinia.audio.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.a.equalizer.EqConverter;
import com.a.equalizer.EqSettings;
import com.quarinia.audio.Host;
import com.quarinia.audio.R;
import com.quarinia.audio.content.SharedPresetBandContentManager;
import com.quarinia.audio.content.preset.AppPresetManager;
import com.quarinia.audio.host.BluetoothHost;
import com.quarinia.audio.host.StandInHeadset;
import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.service.HeadsetServiceManager;
import com.quarinia.audio.ui.GraphLineView;
import com.quarinia.audio.ui.graph.SimplePoint;
import com.quarinia.audio.util.DefaultPresetLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.quarinia.audio.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Equalizer screen against the stand-in headset: preview, drags, the Q editor and undo/redo
 * (C4), checked by what reaches the headset; its save sheet and the result it hands on (C5).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothHost.DeviceShadow.class, BluetoothHost.AdapterShadow.class})
public class EqualizerTest {

    // Gains of preset 3 in the format gains() produces; setup waits for this string, and the undo
    // tests compare against it to prove the headset is back on the opened preset.
    private static final String VOCAL = "[-2, 0, 3, 2, 0]";

    private StandInHeadset headset;
    private UserPreset vocal;
    // Kept so the rotation test can recreate the activity; open replaces both fields, and the
    // recreate step reassigns activity to the new instance.
    private ActivityController<EqualizerActivity_> controller;
    private EqualizerActivity_ activity;

    @Before
    public void connectAndOpen() {
        // Runs first so state from an earlier test does not carry into this one; the Bluetooth
        // host must be installed before a headset can be added to it.
        Host.resetAppState();
        BluetoothHost.install();
        headset = BluetoothHost.addPairedHeadset(StandInHeadset.ADDRESS, "Stand-in");
        final HeadsetServiceManager manager = new HeadsetServiceManager();
        manager.initialize(RuntimeEnvironment.getApplication());
        // The service binds asynchronously, so connecting is attempted only once getService()
        // returns non-null.
        idleUntil("the service", () -> manager.getService() != null);
        manager.connectCompatible();
        // The connection counts as done once the headset's command log holds this command;
        // clearCommands below then drops those connect-time commands.
        idleUntil("the connection", () -> headset.getCommands().contains("AT+BTR="));
        // Preset id 3 is the one whose gains are VOCAL and whose title is Vocal;
        // chooseFromSaveSheet also asserts that id 3 is what reaches the save screen.
        vocal = AppPresetManager.getInstance(RuntimeEnvironment.getApplication()).getPreset(3);
        headset.clearCommands();
        open(vocal);
        // Opening previews the preset on the headset, so after this wait every test starts with
        // the headset playing exactly VOCAL.
        idleUntil("the preview", () -> gains().equals(VOCAL));
        // The drag and curve tests read dot and line coordinates, which exist only after this
        // draw.
        drawFrame();
    }

    private void open(UserPreset preset) {
        // The preset travels as the parcelable extra preset, the same key chooseFromSaveSheet
        // reads back from the save screen's intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EqualizerActivity_.class).putExtra("preset", preset);
        controller = Robolectric.buildActivity(EqualizerActivity_.class, intent).setup();
        activity = controller.get();
    }

    /** The graph places its dots when it is first drawn. */
    private void drawFrame() {
        View decor = activity.getWindow().getDecorView();
        // Drawing the decor view into an off-screen ARGB bitmap of its own size runs the draw pass
        // for every child without a real window.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void openingAPresetPreviewsItOnTheHeadset() {
        // connectAndOpen waits until the headset plays the opened preset.
        assertEquals(VOCAL, gains());
        assertEquals("Vocal", activity.getTitle().toString());
    }

    @Test
    public void draggingADotSendsTheNewBand() {
        // Moving 40 px up raises dot 3, the third band (index 2, gain 3 in VOCAL); the wait
        // accepts any gain above 3 because the exact step depends on the graph's scale.
        drag(activity.findViewById(R.id.dot_3), 0, -40);
        idleUntil("band 3 raised", () -> gain(2) > 3);
        EqSettings eq = headsetEq();
        // Bands 0 and 3 keep their VOCAL values (-2 and 2), showing that a dot drag changes only
        // its own band.
        assertEquals(-2, eq.getGain((byte) 0));
        assertEquals(2, eq.getGain((byte) 3));
    }

    @Test
    public void undoAndRedoSendTheRecordedBands() {
        // Payloads are compared as raw strings, so undo and redo must resend exactly what was sent
        // before and after the drag, not just similar gains.
        final String original = headset.getEqPayload();
        drag(activity.findViewById(R.id.dot_3), 0, -40);
        idleUntil("band 3 raised", () -> gain(2) > 3);
        final String dragged = headset.getEqPayload();

        activity.findViewById(R.id.back_history_button).performClick();
        idleUntil("the undo", () -> headset.getEqPayload().equals(original));
        activity.findViewById(R.id.forward_history_button).performClick();
        idleUntil("the redo", () -> headset.getEqPayload().equals(dragged));
    }

    @Test
    public void theQEditorWidensABandAndMovedBackRestoresIt() {
        View dot = activity.findViewById(R.id.dot_3);
        // A tap on a dot opens the Q editor for that band; its right handle then changes the
        // band's width.
        tap(dot);
        View qEditor = activity.findViewById(R.id.graph_q_editor);
        idleUntil("the Q editor", () -> qEditor.getVisibility() == View.VISIBLE);
        View handle = activity.findViewById(R.id.handler_right);
        long t = SystemClock.uptimeMillis();
        float x = handle.getWidth() / 2f, y = handle.getHeight() / 2f;
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 5, y, 0));
        // A 5 px move of the right handle must lower band 3's Q below 1, a wider band; moving 5 px
        // back and lifting must return it to exactly 1, the value the preset starts with.
        idleUntil("a wider band 3", () -> headsetEq().getQ((byte) 2) < 1f);
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x - 5, y, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x - 5, y, 0));
        idleUntil("band 3 as it was", () -> headsetEq().getQ((byte) 2) == 1f);
    }

    @Test
    public void savingAsNewFromTheEditorStoresTheDraggedBandsAndClosesIt() {
        drag(activity.findViewById(R.id.dot_3), 0, -40);
        idleUntil("band 3 raised", () -> gain(2) > 3);
        // Captured once the headset shows it, so the stored preset can be checked against the same
        // whole-dB value.
        final int raised = gain(2);

        // Robolectric records the started save screen without running it, so the test builds it
        // from that intent and later hands its result back to the editor with receiveResult.
        Intent saveScreen = chooseFromSaveSheet(R.string.equalizer_menu_save_as_new);
        SavePresetActivity_ save = Robolectric.buildActivity(SavePresetActivity_.class, saveScreen).setup().get();
        ((EditText) save.findViewById(R.id.text_preset_name_to_save)).setText("Louder voices");
        shadowOf(save).clickMenuItem(R.id.menu_item_save);
        idleUntil("the save", save::isFinishing);
        shadowOf(activity).receiveResult(saveScreen, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());

        // After a successful save as new the editor finishes with RESULT_OK and passes on the
        // saved flag and the new id under SavePresetActivity's extra keys.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("com.quarinia.audio.controller.SavePresetActivity.presetSaved", false));
        long id = result.getLongExtra("com.quarinia.audio.controller.SavePresetActivity.savedPresetId", -1);
        UserPreset stored = AppPresetManager.getInstance(RuntimeEnvironment.getApplication()).getPreset(id);
        assertEquals("Louder voices", stored.getName());
        // Band index 2 is dot 3; the stored dB is a float, so it is rounded before it is compared
        // with the integer gain.
        assertEquals(raised, Math.round(stored.getPresetBands().get(2).getDb()));
    }

    @Test
    public void savingAfterAnUndoStoresTheUndoneBandsInPlace() {
        drag(activity.findViewById(R.id.dot_3), 0, -40);
        idleUntil("band 3 raised", () -> gain(2) > 3);
        // Undo returns the headset to VOCAL, so the plain Save that follows must write the undone
        // bands over preset 3 rather than the dragged ones.
        activity.findViewById(R.id.back_history_button).performClick();
        idleUntil("the undo", () -> gains().equals(VOCAL));

        Intent saveScreen = chooseFromSaveSheet(R.string.dialog_button_save);
        SavePresetActivity_ save = Robolectric.buildActivity(SavePresetActivity_.class, saveScreen).setup().get();
        shadowOf(save).clickMenuItem(R.id.menu_item_save);
        idleUntil("the save", save::isFinishing);

        // Rows are read from the shared band table by preset id 3: all five bands are there, and
        // row 2 is back at the original 3 dB.
        List<PresetBand> rows = SharedPresetBandContentManager.getInstance(RuntimeEnvironment.getApplication()).findByPresetId(3);
        assertEquals(5, rows.size());
        assertEquals(3f, rows.get(2).getDb(), 0f);
    }

    @Test
    public void draggingTheCurveRaisesEveryBand() {
        GraphLineView line = activity.findViewById(R.id.graph_line);
        // A point one third along the drawn line is chosen and turned into canvas coordinates with
        // scaleX and toCanvasY, so the touch lands on the curve rather than on a dot.
        SimplePoint point = line.getLinePointsArrays()[line.getLinePointsArrays().length / 3];
        drag(activity.findViewById(R.id.view_group_graph), line.scaleX(point.x), line.toCanvasY(point.y), 0, -20);
        idleUntil("the curve moved", () -> gain(0) > -2);
        // The lift is taken from band 0: if VOCAL's -2 rose to 1, lift is 3 and the expected gains
        // are [1, 3, 6, 5, 3], the same shift on all five bands.
        int lift = gain(0) + 2;
        assertEquals(Arrays.asList(-2 + lift, lift, 3 + lift, 2 + lift, lift).toString(), gains());
    }

    @Test
    public void draggingTheCurveSendsTheBandsBeforeTheFingerLifts() {
        GraphLineView line = activity.findViewById(R.id.graph_line);
        SimplePoint point = line.getLinePointsArrays()[line.getLinePointsArrays().length / 3];
        View graph = activity.findViewById(R.id.view_group_graph);
        float x = line.scaleX(point.x), y = line.toCanvasY(point.y);
        long t = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y - 40, 0));
        // No UP has been sent yet, so the gains must reach the headset while the finger is still
        // down; the UP afterwards only ends the gesture.
        idleUntil("the curve moved while held", () -> gain(0) > -2);
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 40, 0));
    }

    @Test
    public void afterARotationUndoStillRestoresThePreset() {
        drag(activity.findViewById(R.id.dot_3), 0, -40);
        idleUntil("band 3 raised", () -> gain(2) > 3);
        // recreate() destroys and rebuilds the activity as a rotation would, so the field must
        // point at the new instance and its graph must be drawn again before its buttons are used.
        activity = (EqualizerActivity_) controller.recreate().get();
        drawFrame();
        // The undo history has to survive the rebuild, since a single undo must still bring back
        // VOCAL.
        activity.findViewById(R.id.back_history_button).performClick();
        idleUntil("the undo", () -> gains().equals(VOCAL));
    }

    @Test
    public void eachSaveChoiceOpensTheSaveScreenWithItsFlags() {
        // The flags tell the choices apart: Save updates the preset and its bands in place, Save
        // as new stores the bands as a new preset, and Edit details reloads from the database and
        // updates the preset without its bands.
        assertEquals("[Save, Save as new, Edit details]", saveSheetRows().toString());
        assertEquals("reload false, update true, bands true, new false",
                flags(chooseFromSaveSheet(R.string.dialog_button_save)));
        assertEquals("reload false, update false, bands true, new true",
                flags(chooseFromSaveSheet(R.string.equalizer_menu_save_as_new)));
        assertEquals("reload true, update true, bands false, new false",
                flags(chooseFromSaveSheet(R.string.equalizer_menu_edit_details)));
    }

    @Test
    public void aNotYetStoredOrABuiltInPresetCanOnlyBeSavedAsNew() {
        // The Add button's preset (id -22) is previewed like a stored one.
        open(DefaultPresetLoader.loadDefault(RuntimeEnvironment.getApplication()));
        // The preset from DefaultPresetLoader plays as five zero gains.
        idleUntil("the added preset", () -> gains().equals("[0, 0, 0, 0, 0]"));
        // saveSheetRows is used here rather than chooseFromSaveSheet, whose id check holds only
        // for preset 3.
        assertEquals("[Save as new]", saveSheetRows().toString());
        // Preset 1 must likewise offer only Save as new.
        open(AppPresetManager.getInstance(RuntimeEnvironment.getApplication()).getPreset(1));
        assertEquals("[Save as new]", saveSheetRows().toString());
    }

    @Test
    public void leavingTheSaveScreenWithoutSavingKeepsTheEditorOpen() {
        Intent saveScreen = chooseFromSaveSheet(R.string.equalizer_menu_save_as_new);
        // A canceled result with no data must leave the editor open.
        shadowOf(activity).receiveResult(saveScreen, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
    }

    /** Presses the toolbar's Save and lists the rows of the sheet it shows. */
    private List<String> saveSheetRows() {
        // Each call opens the sheet again from the toolbar item; full_dialog must be visible
        // before its rows are read.
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.full_dialog).getVisibility());
        ViewGroup rows = activity.findViewById(R.id.full_dialog_menu_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Labels are collected in child order, so the list follows the sheet's order on
            // screen.
            labels.add(((TextView) rows.getChildAt(i).findViewById(R.id.full_dialog_menu_item_label)).getText().toString());
        }
        return labels;
    }

    /** Chooses a row of the save sheet and returns the save screen it starts. */
    private Intent chooseFromSaveSheet(int label) {
        // The row is found by its label, so this works whichever rows the sheet shows; a missing
        // label gives -1, getChildAt returns null and the click fails.
        int row = saveSheetRows().indexOf(activity.getString(label));
        ((ViewGroup) activity.findViewById(R.id.full_dialog_menu_list)).getChildAt(row).performClick();
        // The sheet starts the save screen for a result, so the intent comes from Robolectric's
        // record of started activities.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SavePresetActivity_.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, ((UserPreset) intent.getParcelableExtra("preset")).getId());
        return intent;
    }

    private static String flags(Intent intent) {
        // Absent extras read as false, so a flag the sheet never sets shows as false.
        return "reload " + intent.getBooleanExtra("reloadFromDatabase", false)
                + ", update " + intent.getBooleanExtra("updatePreset", false)
                + ", bands " + intent.getBooleanExtra("updateBands", false)
                + ", new " + intent.getBooleanExtra("saveAsNewPreset", false);
    }

    /** The five gains the headset plays, e.g. "[-2, 0, 3, 2, 0]". */
    private String gains() {
        EqSettings eq = headsetEq();
        List<Integer> gains = new ArrayList<>();
        // Five bands, indexed by byte because getGain takes a byte.
        for (byte band = 0; band < 5; band++) {
            gains.add(eq.getGain(band));
        }
        return gains.toString();
    }

    private EqSettings headsetEq() {
        // Each call parses the last payload the headset received, so checks inside idleUntil see
        // the newest value on every poll.
        return EqConverter.parseEqString(headset.getEqPayload());
    }

    private int gain(int band) {
        return headsetEq().getGain((byte) band);
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the view's centre 50 ms apart with no move between, so the view sees a
        // tap rather than a drag.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Down, one move and up from the middle of the view, as a finger drags it. */
    private static void drag(View view, float dx, float dy) {
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, dx, dy);
    }

    private static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t; the move is one step of (dx, dy), so handlers
        // see a single jump, and the up lands at the moved position.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
