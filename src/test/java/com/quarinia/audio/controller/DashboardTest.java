package com.quarinia.audio.controller;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.adapter.SimpleWrapperAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.quarinia.audio.Host;
import com.quarinia.audio.R;
import com.quarinia.audio.UECustomApplicationBase;
import com.quarinia.audio.content.SharedUserPresetContentManager;
import com.quarinia.audio.controller.event.NotificationCenter;
import com.quarinia.audio.host.BluetoothHost;
import com.quarinia.audio.host.StandInHeadset;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.receiver.BatteryNotificationTest;
import com.quarinia.audio.receiver.BluetoothStateReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static com.quarinia.audio.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Dashboard as the user meets it, against the stand-in headset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothHost.DeviceShadow.class, BluetoothHost.AdapterShadow.class})
public class DashboardTest {

    /** The seeded "Flat" preset (installed at first) as the headset stores it. */
    private static final String FLAT = "000000B0003C100000FA100003E810000FA010002EE01000";
    /** The seeded "Bass boost" preset: +6 dB at 60 Hz, +3 dB at 250 Hz. */
    private static final String BASS_BOOST = "000000B0003C100600FA100303E810000FA010002EE01000";

    // The Application whose database, receivers and background executor the assertions inspect.
    private final Application app = RuntimeEnvironment.getApplication();
    // Records every command the app sends and holds the battery level and EQ payload it reports.
    private StandInHeadset headset;
    // Kept so tests can pause, recreate or destroy the activity and so @After can tear it down;
    // null when a test never opened one.
    private ActivityController<DashboardActivity_> controller;
    private DashboardActivity_ activity;

    // The 70% battery and Flat's payload are what openConnected() and the EQ-match tests expect
    // the dashboard to read.
    @Before
    public void pairTheHeadset() {
        Host.resetAppState();
        BluetoothHost.install();
        headset = BluetoothHost.addPairedHeadset(StandInHeadset.ADDRESS, "Stand-in");
        headset.setBatteryLevel(70);
        // This payload matches the installed default preset, so no resend is expected unless a
        // test changes it.
        headset.setEqPayload(FLAT);
    }

    @After
    public void closeTheDashboard() {
        // Null if the test failed or finished before open().
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Its 60 s task would disconnect the (static) link of whatever test runs a minute later.
        ((UECustomApplicationBase) app).stopBackgroundTimer();
    }

    private void open() {
        // Built from a plain intent without the launcher's start-up extra; setup() runs create,
        // start and resume.
        controller = Robolectric.buildActivity(DashboardActivity_.class, new Intent(app, DashboardActivity_.class)).setup();
        activity = controller.get();
    }

    private void openConnected() {
        open();
        // The headset's name and battery come back over the link asynchronously, so both are
        // polled.
        idleUntil("the headset's name and battery", () -> text(R.id.text_device_name).equals("Stand-in")
                && text(R.id.text_battery_level).equals("70%"));
        // Five children means every seeded preset has a laid-out cell.
        idleUntil("the presets", () -> grid().getChildCount() == 5);
        // Reread from the database on each poll until the installed row's flag is set.
        idleUntil("the installed preset checked against the headset", () -> installedInDb().isInstalled());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // isShown() is true only when the view and all of its ancestors are visible.
    private boolean visible(int id) {
        return activity.findViewById(id).isShown();
    }

    private RecyclerView grid() {
        // Measures and lays the grid out at a fixed 1080 by 1800, so that RecyclerView attaches
        // its cells and the same children are present on every call.
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view_presets);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1800);
        return grid;
    }

    private View cell(String name) {
        RecyclerView grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // Matches on the name text inside each attached cell; cells outside the laid-out area
            // are not searched.
            if (((TextView) cell.findViewById(R.id.presetNameTextView)).getText().toString().equals(name)) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + name);
    }

    private List<String> cellNames() {
        RecyclerView grid = grid();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.presetNameTextView)).getText().toString());
        }
        return names;
    }

    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Sends a down and then an up at (10, 10), 50 ms apart, so that the cell's own touch
        // handling sees a short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private UserPreset installedInDb() {
        // The preset the database marks as installed, independent of what the UI shows.
        return SharedUserPresetContentManager.getInstance(app).findInstalledPreset();
    }

    @Test
    public void connectsToThePairedHeadsetWhenOpened() {
        openConnected();
        // Once connected, the mini player shows and the connection-state text is hidden.
        assertTrue(visible(R.id.mini_music_player));
        assertFalse(visible(R.id.device_connection_state_text));
        // Only the first six commands sent on connect are checked, in order.
        assertEquals(Arrays.asList("AT+BSR=", "AT+BPR=0293", "AT+BPR=028C", "AT+BPR=0108", "AT+BPR=0296", "AT+BTR="),
                headset.getCommands().subList(0, 6));
    }

    @Test
    public void showsTheSeededPresetsAndTheInstalledOne() {
        openConnected();
        assertEquals(Arrays.asList("Flat", "Bass boost", "Vocal", "Treble", "Warm"), cellNames());
        // The current-preset label and the selected grid cell both reflect the installed preset.
        assertEquals("Flat", text(R.id.presetNameTextView));
        assertTrue(cell("Flat").isSelected());
        assertFalse(cell("Vocal").isSelected());
    }

    @Test
    public void tappingAPresetInstallsItAndSendsItToTheHeadset() {
        openConnected();
        // Drops the connect-time commands so that index 0 is the first command caused by the tap.
        headset.clearCommands();
        tap(cell("Bass boost"));
        idleUntil("the preset on the headset", () -> headset.getEqPayload().equals(BASS_BOOST));
        // The preset goes out as AT+BTS=2 followed by its payload, then AT+BSR=, the command that
        // also opens the connect sequence.
        assertEquals(Arrays.asList("AT+BTS=2," + BASS_BOOST, "AT+BSR="), headset.getCommands().subList(0, 2));
        // The database's installed preset is polled on its own; the label and the selected cell
        // are checked after it.
        idleUntil("the preset installed", () -> "Bass boost".equals(installedInDb().getName()));
        assertEquals("Bass boost", text(R.id.presetNameTextView));
        assertTrue(cell("Bass boost").isSelected());
    }

    @Test
    public void editModeDeletesARemovablePresetAfterConfirmation() {
        openConnected();
        // Edit mode comes from the options menu, and the default Flat shows no delete button.
        shadowOf(activity).clickMenuItem(R.id.menu_item_edit);
        assertFalse(cell("Flat").findViewById(R.id.delete_image_button).isShown());
        cell("Vocal").findViewById(R.id.delete_image_button).performClick();
        // The confirmation is a support AlertDialog, and its positive button confirms the
        // deletion.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the grid without it", () -> cellNames().equals(Arrays.asList("Flat", "Bass boost", "Treble", "Warm")));

        // Destroying and reopening the dashboard shows the deletion was stored and not only
        // removed from the adapter.
        controller.pause().stop().destroy();
        open();
        idleUntil("the presets reloaded", () -> grid().getChildCount() == 4);
        assertEquals(Arrays.asList("Flat", "Bass boost", "Treble", "Warm"), cellNames());
    }

    @Test
    public void editModeReordersPresetsBelowTheDefault() {
        openConnected();
        shadowOf(activity).clickMenuItem(R.id.menu_item_edit);
        assertFalse(cell("Flat").findViewById(R.id.drag_image_button).isShown());
        assertTrue(cell("Warm").findViewById(R.id.drag_image_button).isShown());
        // What the drag manager does when "Warm" is dropped on "Bass boost" (its range is 1..n-1).
        DraggableItemAdapter presets = (DraggableItemAdapter) ((SimpleWrapperAdapter) grid().getAdapter()).getWrappedAdapter();
        // Flat, at position 0, refuses to start a drag.
        assertFalse(presets.onCheckCanStartDrag(grid().getChildViewHolder(cell("Flat")), 0, 10, 10));
        // For Warm at position 4 the range starts at 1, so nothing can be placed above the
        // default.
        assertEquals(1, presets.onGetItemDraggableRange(grid().getChildViewHolder(cell("Warm")), 4).getStart());
        // Moving 4 to 1 shifts Bass boost, Vocal and Treble down one, giving Flat, Warm, Bass
        // boost, Vocal, Treble.
        presets.onMoveItem(4, 1);
        // Done commits the new order; the reload after destroy checks that it was stored.
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        idleUntil("the new order", () -> cellNames().equals(Arrays.asList("Flat", "Warm", "Bass boost", "Vocal", "Treble")));

        controller.pause().stop().destroy();
        open();
        idleUntil("the presets reloaded", () -> grid().getChildCount() == 5);
        assertEquals(Arrays.asList("Flat", "Warm", "Bass boost", "Vocal", "Treble"), cellNames());
    }

    @Test
    public void withoutAHeadsetTheNotConnectedDialogShows() {
        // Called again after the pairing in @Before, so this dashboard opens without a headset.
        BluetoothHost.install();
        open();
        idleUntil("the dialog", () -> activity.getFragmentManager().findFragmentByTag(
                "DisconnectedDialogFragment_DashboardActivity_") != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.pair_new_device));
        // The connection-state text shows the disconnected message behind the dialog.
        assertTrue(text(R.id.device_connection_state_text).equals(app.getString(R.string.disconnected_text)));

        // Closed, it stays away until the user taps the player strip.
        dialog.findViewById(R.id.imageView_disconnected_dialog_close).performClick();
        idleUntil("the dialog closed", () -> activity.getFragmentManager().findFragmentByTag(
                "DisconnectedDialogFragment_DashboardActivity_") == null);
        // The bottom strip is the player strip that brings the dialog back.
        activity.findViewById(R.id.bottom_content_layout).performClick();
        idleUntil("the dialog again", () -> activity.getFragmentManager().findFragmentByTag(
                "DisconnectedDialogFragment_DashboardActivity_") != null);
    }

    @Test
    public void theNotConnectedDialogShowsAgainOnANewDashboardOnceTheOldOneIsGone() {
        BluetoothHost.install();
        open();
        idleUntil("the dialog", () -> activity.getFragmentManager().findFragmentByTag(
                "DisconnectedDialogFragment_DashboardActivity_") != null);
        // The old dashboard is destroyed and its posted work drained before a second one opens,
        // which must then show its own dialog.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        open();
        idleUntil("the dialog on the new Dashboard", () -> activity.getFragmentManager().findFragmentByTag(
                "DisconnectedDialogFragment_DashboardActivity_") != null);
    }

    @Test
    public void aRecreatedDashboardLeavesOneBluetoothStateReceiver() {
        openConnected();
        // recreate() tears the activity down and builds a new one; the receiver registered by the
        // old instance must be gone, leaving exactly one.
        activity = (DashboardActivity_) controller.recreate().get();
        int registered = 0;
        // Counts only Bluetooth state receivers among all of those registered with the
        // Application.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof BluetoothStateReceiver) {
                registered++;
            }
        }
        assertEquals(1, registered);
    }

    @Test
    public void withBluetoothOffTheDashboardAsksToTurnItOnThenConnects() {
        // The adapter is off before opening, so the dashboard shows its turn-on dialog instead of
        // connecting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open();
        idleUntil("the Bluetooth dialog", () -> activity.getFragmentManager().findFragmentByTag(
                "BluetoothManager_BluetoothDisabledDialog") != null);
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag(
                "BluetoothManager_BluetoothDisabledDialog")).getDialog();
        dialog.findViewById(R.id.turn_on_bluetooth).performClick();
        // The button turns the shadowed adapter on itself; connecting waits for the state
        // broadcast below.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // What the system broadcasts once the adapter is on.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idleUntil("the headset's name", () -> text(R.id.text_device_name).equals("Stand-in"));
    }

    @Test
    public void headsetWithAnotherEqGetsTheInstalledPresetAgain() {
        // The headset starts with another payload, so its EQ no longer matches the installed Flat
        // preset.
        headset.setEqPayload(StandInHeadset.FLAT_EQ_PAYLOAD);
        openConnected();
        // The dashboard must write Flat's payload back to the headset.
        idleUntil("the installed preset re-sent", () -> headset.getEqPayload().equals(FLAT));
        idleUntil("the snackbar", () -> {
            // Each poll also moves the main looper's clock 100 ms, so that delayed posts such as
            // showing the snackbar can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return snackbarText() != null;
        });
        assertEquals(app.getString(R.string.active_preset_updated_on_headset_message), snackbarText());
    }

    @Test
    public void inAppMessagePostedWhileNoScreenIsVisibleShowsOnTheDashboard() {
        // Posted before any activity exists; the dashboard must show it once it is up.
        NotificationCenter.displayNotification("Saved", 0L);
        openConnected();
        idleUntil("the snackbar", () -> "Saved".equals(snackbarText()));
    }

    @Test
    public void musicPlayerBroadcastsReachTheMiniPlayer() {
        openConnected();
        assertTrue(visible(R.id.text_track_title));
        // Metadata with playing true hides the track title, and a play-state change with isPlaying
        // false shows it again.
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("id", 7L)
                .putExtra("artist", "Artist").putExtra("album", "Album").putExtra("track", "Track").putExtra("playing", true));
        idleUntil("the player playing", () -> !visible(R.id.text_track_title));
        app.sendBroadcast(new Intent("com.android.music.playstatechanged").putExtra("id", 7L).putExtra("isPlaying", false));
        idleUntil("the player stopped", () -> visible(R.id.text_track_title));
    }

    @Test
    public void aMinuteInTheBackgroundDropsTheLinkUntilTheUserReturns() throws Exception {
        openConnected();
        // Pausing puts the dashboard in the background before the timer's tasks run.
        controller.pause();
        // Runs both scheduled tasks now, instead of waiting 2 s and 60 s.
        runBackgroundTimer();
        // A null connected device on the activity's headset service means the link is down.
        idleUntil("the link dropped", () -> activity.headsetService.getConnectedDevice() == null);
        headset.clearCommands();
        // The headset comes and goes meanwhile: no reconnect while the app is away.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothHost.device(StandInHeadset.ADDRESS)));
        // Gives a second of main-looper time for any reconnect, which must not happen while the
        // app is away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, activity.headsetService.getConnectedDevice());

        // Resuming must restart the search, shown by the visible scanning text.
        controller.resume();
        idleUntil("the reconnect", () -> text(R.id.device_connection_state_text).equals(
                app.getString(R.string.scanning_for_connection_text)) && visible(R.id.device_connection_state_text));
    }

    @Test
    public void theAppReconnectsByItselfWhenTheHeadsetComesBack() throws Exception {
        openConnected();
        // Waits for the battery notification, so that its removal on disconnect can be asserted.
        idleUntil("the battery notification", () -> BatteryNotificationTest.notification() != null);

        // Switching the headset off must show it as disconnected and cancel the battery
        // notification.
        BluetoothHost.switchOff(StandInHeadset.ADDRESS);
        idleUntil("the headset shown disconnected", () -> visible(R.id.device_connection_state_text)
                && text(R.id.device_connection_state_text).equals(app.getString(R.string.disconnected_text)));
        assertNull(BatteryNotificationTest.notification());
        // It stays off for three seconds (the app times closed links by the wall clock).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // idleFor moves only the looper's clock; the real sleep is what moves the wall clock past
        // three seconds.
        Thread.sleep(3000);

        headset.clearCommands();
        // A new battery level proves the value shown comes from the new connection.
        headset.setBatteryLevel(55);
        BluetoothHost.switchOn(StandInHeadset.ADDRESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits for at least six commands, then expects the same connect sequence as the first
        // connection.
        idleUntil("the connect-time reads", () -> headset.getCommands().size() >= 6);
        assertEquals(Arrays.asList("AT+BSR=", "AT+BPR=0293", "AT+BPR=028C", "AT+BPR=0108", "AT+BPR=0296", "AT+BTR="),
                headset.getCommands().subList(0, 6));
        idleUntil("the name and battery", () -> !visible(R.id.device_connection_state_text)
                && text(R.id.text_device_name).equals("Stand-in") && text(R.id.text_battery_level).equals("55%"));
    }

    /** Runs the application's background tasks (2 s: mark, 60 s: disconnect) now, in order. */
    private void runBackgroundTimer() throws Exception {
        // Reads the application's private executor, whose queue holds the scheduled background
        // tasks.
        Field field = UECustomApplicationBase.class.getDeclaredField("executor");
        field.setAccessible(true);
        // Copies the queue so that running the tasks cannot change the list being iterated.
        List<Runnable> due = new ArrayList<>(((ScheduledThreadPoolExecutor) field.get(app)).getQueue());
        // Sorting by remaining delay makes the 2 s task run before the 60 s one.
        due.sort((a, b) -> Long.compare(((Delayed) a).getDelay(TimeUnit.MILLISECONDS), ((Delayed) b).getDelay(TimeUnit.MILLISECONDS)));
        // Exactly the two tasks named above must be queued.
        assertEquals(2, due.size());
        for (Runnable task : due) {
            // Runs each task on the test thread, bypassing its delay.
            task.run();
        }
    }

    private String snackbarText() {
        // Searches the whole window for the design library's snackbar text view; null while none
        // is shown.
        return findText(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
    }

    // Depth-first search that returns the text of the first TextView with the id, or null when
    // there is none.
    private static String findText(View view, int id) {
        if (view.getId() == id && view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String found = findText(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
