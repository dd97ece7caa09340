/*
 * Drives the launcher and the welcome tour on a shadowed Bluetooth stack, checking which screen
 * each one starts and what it records. Before each test, the @Before step clears process-wide
 * singletons and then installs the Bluetooth host, because static state survives from one test to
 * the next in the same sandbox. Launcher cases set up bonded devices or preferences, then launch()
 * builds the entry activity, drains the main looper and reads the next started intent. Tour cases
 * build the welcome activity, click its buttons and inspect the intents, results and preferences
 * that follow.
 */
package com.quarinia.audio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.a.equalizer.DeviceConnectionCommunicator;
import com.quarinia.audio.bluetooth.BluetoothManager;
import com.quarinia.audio.controller.DashboardActivity_;
import com.quarinia.audio.controller.PairActivity_;
import com.quarinia.audio.controller.WelcomeActivity_;
import com.quarinia.audio.host.BluetoothHost;
import com.quarinia.audio.host.StandInHeadset;
import com.quarinia.audio.util.SharedPreferenceAccessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start-up: the launcher routes to the right screen (A1), the welcome tour (A2) and its shop
 * link (A3).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothHost.DeviceShadow.class, BluetoothHost.AdapterShadow.class})
public class StartTest {

    // The Application the activities under test run in, used for preferences, string and colour
    // resources.
    private final Application app = RuntimeEnvironment.getApplication();

    // Reset comes first so that singletons kept from an earlier test are rebuilt for this test's
    // Application; only then is the shadowed adapter set up.
    @Before
    public void bluetooth() {
        Host.resetAppState();
        BluetoothHost.install();
    }

    /** Opens the launcher and returns the screen it starts. */
    private Intent launch() {
        // setup() runs create, start and resume on the launcher.
        Activity entry = Robolectric.buildActivity(EntryActivity_.class).setup().get();
        // Runs work the launcher posted to the main looper, so its routing decision has been made
        // before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher is expected to close itself after routing, whatever screen it picks.
        assertTrue(entry.isFinishing());
        // Null when nothing was started, which makes target() throw instead of returning a name.
        return shadowOf(entry).getNextStartedActivity();
    }

    // Fully qualified class name of the intent's explicit component; an implicit intent has no
    // component and this call then throws.
    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void aBondedCompatibleHeadsetOpensTheDashboard() {
        BluetoothHost.addPairedHeadset(StandInHeadset.ADDRESS, "Stand-in");
        Intent next = launch();
        assertEquals(DashboardActivity_.class.getName(), target(next));
        // The default false makes a missing start-up extra fail the test.
        assertTrue(next.getBooleanExtra("calledFromStartup", false));
    }

    @Test
    public void withoutACompatibleBondedHeadsetTheAppOpensTheWelcomeTour() {
        // A bonded device at the excluded address counts as no compatible headset, so the tour
        // opens.
        BluetoothHost.addPairedHeadset(StandInHeadset.EXCLUDED_ADDRESS, "Other");
        assertEquals(WelcomeActivity_.class.getName(), target(launch()));
    }

    @Test
    public void skippedWelcomeOrEarlierPairingOpensTheDashboardEvenWithBluetoothOff() {
        // With Bluetooth off and no preferences, routing falls back to the tour; each later step
        // changes one preference and launches again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(WelcomeActivity_.class.getName(), target(launch()));

        // Having skipped the tour once is enough to go straight to the dashboard, even with the
        // adapter off.
        SharedPreferenceAccessor.markWelcomeScreenSkipped(app);
        assertEquals(DashboardActivity_.class.getName(), target(launch()));

        // Clears the skip flag so that the next launch depends only on the earlier-pairing flag;
        // commit() writes synchronously before launch() reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        SharedPreferenceAccessor.markPreviouslyPairedHeadphones(app);
        assertEquals(DashboardActivity_.class.getName(), target(launch()));
    }

    @Test
    public void withoutBluetoothTheAppSaysSoAndOkCloses() {
        // Makes the shadow report no Bluetooth hardware, so the launcher shows an error instead of
        // routing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Activity entry = Robolectric.buildActivity(EntryActivity_.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.bluetooth_not_supported),
                shadowOf(dialog).getMessage().toString());
        // No screen may start while the error dialog is up.
        assertNull(shadowOf(entry).getNextStartedActivity());
        // Pressing OK and draining the looper must close the launcher.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isFinishing());
    }

    @Test
    public void withoutBluetoothTurnOnInTheBluetoothDialogOnlyClosesIt() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // A plain Activity hosts the manager, so only its dialog is exercised and not the
        // launcher's routing.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new BluetoothManager(activity).ensureBluetoothEnabled(activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog fragment is found by the tag the manager adds it under.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("BluetoothManager_BluetoothDisabledDialog");
        dialog.getDialog().findViewById(R.id.turn_on_bluetooth).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // isAdded() false means the fragment has left the fragment manager, so without hardware
        // the turn-on button only dismisses it.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void withoutBluetoothTheHeadsetLinkCanBeDestroyedBeforeItsFirstState() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Passes if destroy() returns without throwing on a link that never reported a state.
        new DeviceConnectionCommunicator(app).destroy();
    }

    // --- A2 / A3: the welcome tour ---

    private WelcomeActivity_ welcome() {
        // Builds and resumes the tour, then drains posted work so that the pager and its dots are
        // filled in.
        WelcomeActivity_ welcome = Robolectric.buildActivity(WelcomeActivity_.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return welcome;
    }

    @Test
    public void theTourShowsFourPagesWithDotsAndEachPageColoursSkip() {
        WelcomeActivity_ welcome = welcome();
        ViewPager pager = welcome.findViewById(R.id.view_pager);
        ViewGroup dots = welcome.findViewById(R.id.view_pager_counter);
        Button skip = welcome.findViewById(R.id.button_skip_onboarding);
        String[] titles = app.getResources().getStringArray(R.array.welcome_title);

        // Four pages, with one dot per page.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        TextView title = pager.getChildAt(0).findViewById(R.id.text_welcome_title);
        assertEquals(titles[0], title.getText().toString());
        // On the first page the Skip text is white; moving to page 1 without animation turns it
        // light green.
        assertEquals(app.getColor(R.color.ue_white), skip.getCurrentTextColor());

        pager.setCurrentItem(1, false);
        assertEquals(app.getColor(R.color.light_green), skip.getCurrentTextColor());
    }

    @Test
    public void skipMarksTheTourSkippedAndOpensTheDashboard() {
        WelcomeActivity_ welcome = welcome();
        welcome.findViewById(R.id.button_skip_onboarding).performClick();

        assertTrue(SharedPreferenceAccessor.isSkippedWelcomeScreen(app));
        // Skip both stores the flag and starts the dashboard, then finishes the tour.
        assertEquals(DashboardActivity_.class.getName(), target(shadowOf(welcome).getNextStartedActivity()));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void pairOpensPairingForResultAndASuccessfulPairingEndsTheTour() {
        WelcomeActivity_ welcome = welcome();
        ((ViewPager) welcome.findViewById(R.id.view_pager)).setCurrentItem(3, false);
        welcome.findViewById(R.id.button_pair).performClick();

        ShadowActivity.IntentForResult started = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(PairActivity_.class.getName(), target(started.intent));
        // Request code 1 identifies the pairing result; 0 is the default returned when the
        // background extra is missing, so a missing extra fails.
        assertEquals(1, started.requestCode);
        assertEquals(R.drawable.slide_blur_4_android, started.intent.getIntExtra("mBackgroundImageResId", 0));

        // A cancelled result keeps the tour open; only RESULT_OK finishes it.
        shadowOf(welcome).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertFalse(welcome.isFinishing());
        shadowOf(welcome).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void shopOpensTheShopPage() {
        WelcomeActivity_ welcome = welcome();
        welcome.findViewById(R.id.button_shop).performClick();

        Intent shop = shadowOf(welcome).getNextStartedActivity();
        // Shop starts an implicit view intent, so it is checked by action and data rather than
        // with target().
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(app.getString(R.string.shop_url), shop.getDataString());
    }
}
