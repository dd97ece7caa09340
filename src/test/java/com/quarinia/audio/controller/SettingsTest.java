/*
 * Checks the Settings screen against a StandInHeadset bonded at StandInHeadset.ADDRESS. It covers
 * the header's name and connection state, renaming, the battery notification switch and the
 * optimize switch. setUp resets app state, drops the LocalBroadcastManager singleton, seeds the
 * headset's EQ payload and binds a HeadsetServiceManager. Each test can then call connect to bring
 * the link up before or after opening the screen. Results are read from the screen's views through
 * text, which reports any view that is not visible as "(hidden)", and from the headset's command
 * log.
 */
package com.quarinia.audio.controller;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.quarinia.audio.Host;
import com.quarinia.audio.R;
import com.quarinia.audio.host.BluetoothHost;
import com.quarinia.audio.host.StandInHeadset;
import com.quarinia.audio.service.HeadsetServiceManager;
import com.quarinia.audio.util.SharedPreferenceAccessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.quarinia.audio.Host.idleUntil;
import static com.quarinia.audio.receiver.BatteryNotificationTest.batteryAlarm;
import static com.quarinia.audio.receiver.BatteryNotificationTest.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Settings screen (D1-D4) against the stand-in headset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothHost.DeviceShadow.class, BluetoothHost.AdapterShadow.class})
public class SettingsTest {

    /** The seeded "Flat" preset, installed at first: the app has no EQ to push on connect. */
    private static final String SEEDED_FLAT = "000000B0003C100000FA100003E810000FA010002EE01000";

    private final Application app = RuntimeEnvironment.getApplication();
    // Its command log is what the rename and optimize tests inspect.
    private StandInHeadset headset;
    // Bound in setUp. connect and the header test's disconnect both go through it.
    private HeadsetServiceManager manager;

    @Before
    public void setUp() {
        Host.resetAppState();
        // Receivers the Dashboard of an earlier test registered stay in the static instance.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        BluetoothHost.install();
        headset = BluetoothHost.addPairedHeadset(StandInHeadset.ADDRESS, "Stand-in");
        // Gives the headset the seeded Flat payload as its stored EQ.
        headset.setEqPayload(SEEDED_FLAT);
        manager = new HeadsetServiceManager();
        manager.initialize(app);
        // getService() is null until the service binds, and connect needs it.
        idleUntil("the service", () -> manager.getService() != null);
    }

    private void connect() {
        manager.connectCompatible();
        // connectCompatible only starts the link, so isConnected is polled until it comes up.
        idleUntil("the connection", () -> manager.getService().isConnected());
    }

    /** Lets the replies in flight arrive (a disconnect during a read goes unnoticed by the link). */
    private static void settle() {
        // Drains the main looper over and over for 300 ms of wall-clock time, not looper time, so
        // work that arrives in that window gets run.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private SettingsActivity_ open() {
        // Each call builds a new SettingsActivity_ with no extras, so a test that calls it twice
        // gets two separate screens.
        return Robolectric.buildActivity(SettingsActivity_.class).setup().get();
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A view that is INVISIBLE or GONE reads as "(hidden)", so one string compare checks both
        // the text and the visibility.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void headerShowsTheConnectedHeadset() {
        connect();
        SettingsActivity_ screen = open();
        View root = screen.getWindow().getDecorView();
        // The name is filled in only after the screen reads the link, so it is polled.
        idleUntil("the name", () -> "Stand-in".equals(text(root, R.id.headphones_name_text)));
        assertEquals("Connected", text(root, R.id.headphones_status_text));
        assertEquals("(hidden)", text(root, R.id.headphones_not_connected));
    }

    @Test
    public void headerSaysNotConnectedWithoutHeadset() {
        SettingsActivity_ screen = open();
        View root = screen.getWindow().getDecorView();
        // Waits for the not-connected label to show. Without a headset, the rename and optimize
        // rows must stay GONE.
        idleUntil("the state", () -> !"(hidden)".equals(text(root, R.id.headphones_not_connected)));
        assertEquals("Headset disconnected", text(root, R.id.headphones_not_connected));
        assertEquals("(hidden)", text(root, R.id.headphones_status_text));
        assertEquals(View.GONE, root.findViewById(R.id.rename_headphones_layout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.optimize_layout).getVisibility());
    }

    @Test
    public void headerFollowsTheHeadsetConnectingAndDisconnecting() {
        // The screen opens before the link is up, so the header must update while it is showing.
        View root = open().getWindow().getDecorView();
        connect();
        idleUntil("the name", () -> "Stand-in".equals(text(root, R.id.headphones_name_text))
                && "(hidden)".equals(text(root, R.id.headphones_not_connected)));
        // The disconnect waits until the connect-time reads are sent and settled, because of the
        // unnoticed-disconnect case noted on settle.
        idleUntil("the connect-time reads", () -> headset.getCommands().contains("AT+BTR="));
        settle();
        manager.disconnect();
        idleUntil("not connected", () -> "Headset disconnected".equals(text(root, R.id.headphones_not_connected)));
        assertEquals("(hidden)", text(root, R.id.headphones_status_text));
    }

    @Test
    public void renameRefusesInvalidNames() {
        connect();
        View root = open().getWindow().getDecorView();
        idleUntil("the name", () -> "Stand-in".equals(text(root, R.id.headphones_name_text)));
        root.findViewById(R.id.rename_headphones_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText field = dialog.findViewById(R.id.edit_text_form);
        // Text holding a comma is refused as a whole, leaving the field empty. "A name of
        // twenty-one" is 20 characters, so the appended 21st is refused.
        field.setText("Kit,chen");
        assertEquals("", field.getText().toString());
        field.setText("A name of twenty-one");
        field.append("!");
        assertEquals("A name of twenty-one", field.getText().toString());
        // A name of only spaces must keep the dialog open with an error. No rename command
        // starting AT+BPS=028C may be sent.
        field.setText("   ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals("Please enter a name.", ((TextInputLayout) dialog.findViewById(R.id.text_input_layout_form)).getError());
        for (String command : headset.getCommands()) {
            assertFalse(command, command.startsWith("AT+BPS=028C"));
        }
    }

    @Test
    public void renameReachesTheHeadsetAndShows() {
        connect();
        SettingsActivity_ screen = open();
        View root = screen.getWindow().getDecorView();
        idleUntil("the name", () -> "Stand-in".equals(text(root, R.id.headphones_name_text)));
        root.findViewById(R.id.rename_headphones_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText field = dialog.findViewById(R.id.edit_text_form);
        // The dialog opens filled with the current name.
        assertEquals("Stand-in", field.getText().toString());
        field.setText("Kitchen");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The headset takes the new name from the command, whose payload is
        // StandInHeadset.encodeName's form of it. The header must then show the name and the
        // dialog must close.
        idleUntil("the new name", () -> headset.getName().equals("Kitchen"));
        assertTrue(headset.getCommands().contains("AT+BPS=028C," + StandInHeadset.encodeName("Kitchen")));
        assertEquals("Kitchen", text(root, R.id.headphones_name_text));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void batterySwitchRemovesAndRestoresTheNotification() {
        // The Dashboard is built first so it posts the notification the switch removes. It stays
        // open until the last line.
        ActivityController<DashboardActivity_> dashboard = Robolectric.buildActivity(DashboardActivity_.class,
                new Intent(app, DashboardActivity_.class)).setup();
        idleUntil("the notification", () -> notification() != null);
        SwitchButton batterySwitch = open().findViewById(R.id.battery_notifications_switch);
        assertTrue(batterySwitch.isChecked());

        // Switching off must clear the preference, the notification and the battery alarm. A newly
        // opened Settings screen must then show the switch off.
        batterySwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SharedPreferenceAccessor.isDisplayBatteryNotifications(app));
        assertNull(notification());
        assertNull(batteryAlarm());
        assertFalse(((SwitchButton) open().findViewById(R.id.battery_notifications_switch)).isChecked());

        // The switch from the first screen is clicked again. The notification comes back later, so
        // it is polled.
        batterySwitch.performClick();
        idleUntil("the notification again", () -> notification() != null);
        assertTrue(SharedPreferenceAccessor.isDisplayBatteryNotifications(app));
        assertTrue(batteryAlarm() != null);
        dashboard.pause().stop().destroy();
    }

    @Test
    public void optimizeSwitchFollowsAndChangesTheHeadset() {
        // The headset starts optimized, so the switch must be checked once the row is shown.
        headset.setOptimized(true);
        connect();
        View root = open().getWindow().getDecorView();
        SwitchButton optimize = root.findViewById(R.id.optimize_switch);
        idleUntil("the optimize row", () -> root.findViewById(R.id.optimize_layout).getVisibility() == View.VISIBLE);
        assertTrue(optimize.isChecked());

        // Clearing the log makes the optimize command its first entry, so get(0) checks exactly
        // what the click sent.
        headset.clearCommands();
        optimize.performClick();
        idleUntil("the headset's flag", () -> !headset.isOptimized());
        // The command must carry the first 64 characters of OPTIMIZED_TWO.
        assertEquals("AT+BPS=0296," + StandInHeadset.OPTIMIZED_TWO.substring(0, 64), headset.getCommands().get(0));
    }
}
