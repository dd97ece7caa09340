/*
 * Drives the pairing screen under Robolectric against shadowed Bluetooth classes and
 * StandInHeadset objects registered through BluetoothHost. It covers a first pairing from scan to
 * the Dashboard, and pairing a new headset in place of a connected one. Each test starts from
 * reset app state with coarse location granted. It opens PairActivity_ through openPairing and
 * clicks through press, which drains the main looper after each click. assertPairedAndConnected
 * then waits for the screen to finish and for the headset to log its connect-time commands.
 * openPairing must run before press, title, primaryButton or assertPairedAndConnected, since they
 * all read the controller and pair fields it sets.
 */
package com.quarinia.audio.controller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.quarinia.audio.Host;
import com.quarinia.audio.R;
import com.quarinia.audio.host.BluetoothHost;
import com.quarinia.audio.host.StandInHeadset;
import com.quarinia.audio.receiver.BatteryNotificationTest;
import com.quarinia.audio.service.HeadsetServiceManager;
import com.quarinia.audio.util.SharedPreferenceAccessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static com.quarinia.audio.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pairing: scan, bond and connect a headset in pairing mode (B1), and pair a new headset in place
 * of the current one (B2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothHost.DeviceShadow.class, BluetoothHost.AdapterShadow.class})
public class PairingTest {

    // The headset must receive these commands first, in this order, once the link is up after
    // pairing. assertPairedAndConnected compares them only with the head of the headset's command
    // log, so later extra commands still pass.
    private static final List<String> CONNECT_COMMANDS =
            Arrays.asList("AT+BSR=", "AT+BPR=0293", "AT+BPR=028C", "AT+BPR=0108", "AT+BPR=0296");

    private final Application app = RuntimeEnvironment.getApplication();
    // Set by openPairing. It stays null in a test that never opens the pairing screen, which
    // closeTheScreens tolerates.
    private ActivityController<PairActivity_> controller;
    // Built only by the tests that open the Dashboard, and null otherwise.
    private ActivityController<DashboardActivity_> dashboardController;
    private PairActivity_ pair;

    // Runs before each test. Coarse location is granted here so Scan proceeds without a prompt;
    // the permission test denies it again.
    @Before
    public void bluetooth() {
        Host.resetAppState();
        BluetoothHost.install();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void closeTheScreens() {
        // Pauses, stops and destroys every screen a test opened, in lifecycle order. A null entry
        // means that screen was never built.
        for (ActivityController<?> screen : Arrays.asList(controller, dashboardController)) {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
        }
        // Closes the headset link, so that it does not break down during a later test.
        HeadsetServiceManager link = new HeadsetServiceManager();
        // A new manager is made here, so this runs the same whether or not the test created one of
        // its own.
        link.initialize(app);
        // getService() is null until the service binds, so disconnect can only be called after
        // this wait.
        idleUntil("the service", () -> link.getService() != null);
        link.getService().disconnect();
        // Waits for isConnected to turn false, so the next test starts without a live link.
        idleUntil("the link closed", () -> !link.getService().isConnected());
    }

    // Builds PairActivity_ through its full setup lifecycle with the given intent and stores
    // controller and activity. It then drains the main looper so work posted during creation has
    // run before any assertion.
    private void openPairing(Intent intent) {
        controller = Robolectric.buildActivity(PairActivity_.class, intent).setup();
        pair = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A plain intent with no extras opens the screen as for a first pairing.
    private void openPairing() {
        openPairing(new Intent(app, PairActivity_.class));
    }

    // Clicks the view with this id, then runs the main-looper work that is already due. It does
    // not advance the clock, so delayed work is waited for with idleUntil.
    private void press(int id) {
        pair.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title of the view the pairing screen shows now. */
    private String title() {
        // The screen swaps views inside view_container, and the first child is taken as the one
        // now shown.
        ViewGroup content = pair.findViewById(R.id.view_container);
        View shown = content.getChildAt(0);
        // Each kind of view keeps its title under a different id, so the ids are tried in order
        // and the first found wins. For example, a view holding only text_title matches on the
        // third try.
        for (int id : new int[]{R.id.text_pair_title, R.id.text_scanning_title, R.id.text_title}) {
            TextView title = shown.findViewById(id);
            if (title != null) {
                return title.getText().toString();
            }
        }
        // Fails the test when the shown view has none of the three title ids.
        throw new AssertionError("no title in " + shown);
    }

    // button_left is the main action. It reads as scan_button's string on the first view and as
    // retry_button's after nothing is found.
    private String primaryButton() {
        return ((TextView) pair.findViewById(R.id.button_left)).getText().toString();
    }

    /** Returns the Dashboard's intent. */
    private Intent assertPairedAndConnected(StandInHeadset headset) {
        // Waits for the screen to finish. It must have returned RESULT_OK and started
        // DashboardActivity_ with alreadyConnected set to true.
        idleUntil("the pairing to finish", pair::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pair).getResultCode());
        Intent next = shadowOf(pair).getNextStartedActivity();
        assertEquals(DashboardActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("alreadyConnected", false));
        // The headset logs commands asynchronously, so this waits until at least five are logged
        // before comparing. A log of seven entries passes when its first five equal
        // CONNECT_COMMANDS.
        idleUntil("the connect-time commands", () -> headset.getCommands().size() >= CONNECT_COMMANDS.size());
        assertEquals(CONNECT_COMMANDS, headset.getCommands().subList(0, CONNECT_COMMANDS.size()));
        return next;
    }

    // --- B1 ---

    @Test
    public void scanPairsConnectsAndOpensTheDashboard() {
        // The headset is registered in pairing mode before the screen opens, so the scan can find
        // it.
        StandInHeadset headset = BluetoothHost.addPairingHeadset(StandInHeadset.PAIRING_ADDRESS, "New one");
        openPairing();
        assertEquals(app.getString(R.string.pair_title), title());
        assertEquals(app.getString(R.string.scan_button), primaryButton());
        // The pairing window must keep the screen on. The flag is checked by masking the window's
        // layout flags.
        assertTrue((pair.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        press(R.id.button_left);

        // Besides the Dashboard intent, pairing must record a previously paired headset and leave
        // the device BOND_BONDED.
        Intent dashboard = assertPairedAndConnected(headset);
        assertTrue(SharedPreferenceAccessor.wasPreviouslyPairedHeadphones(app));
        assertEquals(BluetoothDevice.BOND_BONDED, BluetoothHost.device(StandInHeadset.PAIRING_ADDRESS).getBondState());

        // The Dashboard opens; two seconds after the bond the new headset's link is up.
        dashboardController = Robolectric.buildActivity(DashboardActivity_.class, dashboard).setup();
        // Advances the looper clock by two seconds so the work delayed after the bond can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Waits for the Dashboard to post the battery notification before checking its service
        // link.
        idleUntil("the battery notification", () -> BatteryNotificationTest.notification() != null);
        assertTrue(dashboardController.get().headsetService.getService().isConnected());
    }

    // With location denied, Scan must first explain why it is needed and then request it with code
    // 1. A refusal must show a second dialog without contacting the headset, and a later grant
    // must still pair.
    @Test
    public void locationPermissionIsAskedForBeforeScanningAndARefusalIsExplained() {
        // Overrides the grant from the @Before method, for this test only.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        StandInHeadset headset = BluetoothHost.addPairingHeadset(StandInHeadset.PAIRING_ADDRESS, "New one");
        openPairing();
        press(R.id.button_left);

        // The explanation dialog comes before any permission request, which is recorded only after
        // the dialog is dismissed.
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permissions_coarse_location_title), shadowOf(why).getTitle().toString());
        why.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(pair).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(request.requestedPermissions));

        // Robolectric records permission requests but never answers them, so the result callback
        // is called directly, first with a denial.
        pair.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertEquals(app.getString(R.string.permissions_coarse_location_reject_title), shadowOf(refused).getTitle().toString());
        // An empty command log shows the refusal stopped the flow before any headset connection.
        assertTrue(headset.getCommands().isEmpty());

        // A second answer on the same request code, this time granted, resumes scanning and
        // pairing.
        pair.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertPairedAndConnected(headset);
    }

    @Test
    public void nothingFoundOffersRetryAndHelp() {
        // No headset is registered, so the scan ends with nothing found.
        openPairing();
        press(R.id.button_left);
        // The not-found view arrives through delayed scan work, so it is polled rather than read
        // after one idle.
        idleUntil("the not-found view", () -> title().equals(app.getString(R.string.no_device_title)));
        assertEquals(app.getString(R.string.retry_button), primaryButton());
        assertFalse(pair.isFinishing());

        // The tutorial starts hidden. Help shows it and close hides it again.
        View tutorial = pair.findViewById(R.id.enable_pair_mode_layout);
        assertFalse(tutorial.isShown());
        press(R.id.button_help);
        assertTrue(tutorial.isShown());
        press(R.id.button_close);
        assertFalse(tutorial.isShown());

        // The headset is added only now, so pressing Retry must scan again and find it.
        StandInHeadset headset = BluetoothHost.addPairingHeadset(StandInHeadset.PAIRING_ADDRESS, "New one");
        press(R.id.button_left);
        assertPairedAndConnected(headset);
    }

    @Test
    public void cancelWhileScanningStopsAndBackLeavesWithoutAResult() {
        // A findable headset exists, so a bond left at BOND_NONE shows the cancel stopped the scan
        // before any pairing.
        BluetoothHost.addPairingHeadset(StandInHeadset.PAIRING_ADDRESS, "New one");
        openPairing();
        // Unlike press, this click is not followed by a looper drain, so nothing the scan posted
        // has run when cancel is clicked.
        pair.findViewById(R.id.button_left).performClick();
        // Cancel before the discovery's broadcasts arrive.
        pair.findViewById(R.id.button_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.no_device_title), title());
        assertEquals(BluetoothDevice.BOND_NONE, BluetoothHost.device(StandInHeadset.PAIRING_ADDRESS).getBondState());
        assertFalse(pair.isFinishing());

        // The first Back returns from the not-found view to the opening view without finishing.
        // Only the second Back finishes, with RESULT_CANCELED.
        pair.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.pair_title), title());
        pair.onBackPressed();
        assertTrue(pair.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pair).getResultCode());
    }

    @Test
    public void withBluetoothOffScanAsksToTurnItOnAndThenPairs() {
        // The adapter starts disabled, so Scan must show the turn-on dialog instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        StandInHeadset headset = BluetoothHost.addPairingHeadset(StandInHeadset.PAIRING_ADDRESS, "New one");
        openPairing();
        press(R.id.button_left);

        Dialog off = ShadowDialog.getLatestDialog();
        assertTrue(off.isShowing());
        // Clicking turn_on_bluetooth enables the adapter. The broadcast below then reports
        // STATE_ON, after which pairing must complete.
        off.findViewById(R.id.turn_on_bluetooth).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The system announces the adapter is on.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));

        assertPairedAndConnected(headset);
    }

    // --- B2 ---

    @Test
    public void pairNewDeviceDropsTheOldHeadsetAndConnectsTheNewOne() {
        // The old headset is bonded and connected before the Dashboard opens, while a second
        // headset waits in pairing mode.
        BluetoothHost.addPairedHeadset(StandInHeadset.ADDRESS, "Old one");
        StandInHeadset fresh = BluetoothHost.addPairingHeadset(StandInHeadset.PAIRING_ADDRESS, "New one");
        SharedPreferenceAccessor.markPreviouslyPairedHeadphones(app);
        HeadsetServiceManager service = new HeadsetServiceManager();
        service.initialize(app);
        idleUntil("the service", () -> service.getService() != null);
        // Connects the old headset, so the later address check can show the connection moved to
        // the new one.
        service.connectCompatible();
        idleUntil("the old headset", () -> service.getService().isConnected());

        // alreadyConnected is set, matching the intent assertPairedAndConnected expects a finished
        // pairing to start.
        dashboardController = Robolectric.buildActivity(DashboardActivity_.class,
                new Intent(app, DashboardActivity_.class).putExtra("alreadyConnected", true)).setup();
        DashboardActivity_ dashboard = dashboardController.get();
        shadowOf(Looper.getMainLooper()).idle();
        clickDrawerItem(dashboard, app.getString(R.string.menu_item_pair_new_device));
        // The confirmation is a support-library AlertDialog, so it is cast to that type before its
        // positive button is clicked.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming must clear the previously-paired flag and start PairActivity_ with
        // pairNewDevice, while the Dashboard stays open.
        assertFalse(SharedPreferenceAccessor.wasPreviouslyPairedHeadphones(app));
        assertFalse(dashboard.isFinishing());
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PairActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("pairNewDevice", false));
        // The started intent is given to the pairing screen, so pairNewDevice reaches it.
        openPairing(next);
        press(R.id.button_left);

        assertPairedAndConnected(fresh);
        // The manager connected at the start must end up linked to PAIRING_ADDRESS, showing the
        // old headset was replaced.
        idleUntil("the new headset connected", () -> service.getService().isConnected());
        assertEquals(StandInHeadset.PAIRING_ADDRESS, service.getService().getConnectedDevice().getAddress());
        assertTrue(SharedPreferenceAccessor.wasPreviouslyPairedHeadphones(app));
    }

    /** Clicks the side drawer's item with this text. */
    private static void clickDrawerItem(Activity activity, String text) {
        // RecyclerView creates its item views only during layout, so the decor view is measured
        // and laid out at an exact 1080 by 1920 pixels before searching.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        View item = find(root, text);
        // The matching TextView sits somewhere inside a list row. Climbing until the parent is the
        // RecyclerView reaches the row itself, which is what gets clicked.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Depth-first search that checks a view before its children. It returns the first TextView
    // whose text equals the given string, or null when none matches.
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
