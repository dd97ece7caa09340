/*
 * Checks the guide index and its search, the guide pages, the Support screen, the in-app web page
 * and the licences screen, each built with Robolectric from an explicit intent. Guide lists are
 * RecyclerViews, measured and laid out in a fixed 1080 by 1800 box before their rows are read or
 * tapped, because rows exist only after layout. Rows are either clicked directly or touched
 * through raw events sent to the list, after which the main looper is idled. Navigation is checked
 * through the next started intent and its extras; only the Support test connects the
 * StandInHeadset through HeadsetServiceManager, to read firmware.
 */
package com.quarinia.audio.controller;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quarinia.audio.Host;
import com.quarinia.audio.R;
import com.quarinia.audio.host.BluetoothHost;
import com.quarinia.audio.host.StandInHeadset;
import com.quarinia.audio.service.HeadsetServiceManager;
import com.quarinia.audio.ui.DrawableSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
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
 * The guides (F1, F2), the Support screen (F3), the in-app web page (F4) and the licences (F5).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothHost.DeviceShadow.class, BluetoothHost.AdapterShadow.class})
public class GuideAndSupportTest {

    // The Robolectric application, the context for every intent built here.
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInHeadset headset;

    @Before
    public void setUp() {
        // Runs first so state from an earlier test does not carry over; the host must be installed
        // before the headset is paired.
        Host.resetAppState();
        BluetoothHost.install();
        // Paired in every setup, though only the Support versions test connects it.
        headset = BluetoothHost.addPairedHeadset(StandInHeadset.ADDRESS, "Stand-in");
    }

    // ---- F1 / F2: guides ----

    private GuideIndexActivity_ openGuides(Intent intent) {
        GuideIndexActivity_ guides = Robolectric.buildActivity(GuideIndexActivity_.class, intent).setup().get();
        // A search intent shows its results in the search list and a plain one shows the index, so
        // the wait targets whichever list this intent should reveal.
        int shown = Intent.ACTION_SEARCH.equals(intent.getAction())
                ? R.id.guide_search_results_recycler_view : R.id.guide_index_recycler_view;
        // Waits for both visibility and at least one laid-out row, since the rows may appear only
        // after the looper has run.
        idleUntil("the guide list", () -> guides.findViewById(shown).getVisibility() == View.VISIBLE
                && rows(guides, shown).size() > 0);
        return guides;
    }

    private static RecyclerView list(GuideIndexActivity_ guides, int id) {
        RecyclerView list = guides.findViewById(id);
        // Measuring with EXACTLY specs and laying out at 1080x1800 makes the RecyclerView create
        // its visible children; rows below that height would be absent from the lists read here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        return list;
    }

    private static List<String> rows(GuideIndexActivity_ guides, int id) {
        RecyclerView list = list(guides, id);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must hold its title in android.R.id.text1; a row without one throws.
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private static View row(GuideIndexActivity_ guides, int id, String title) {
        RecyclerView list = list(guides, id);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals(title)) {
                return row;
            }
        }
        // The message lists the titles on screen, so a failed lookup shows what was there instead.
        throw new AssertionError("no row " + title + " in " + rows(guides, id));
    }

    /** A finger tap in the middle of a row of the list. */
    private static void tap(GuideIndexActivity_ guides, int id, String title) {
        RecyclerView list = list(guides, id);
        View row = row(guides, id, title);
        // The centre is taken in the list's coordinates (left or top plus half the size) because
        // the events go to the list, which routes them to the row as a real touch would.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles the main looper so work posted by the tap, such as expanding a group, is done
        // before the rows are read again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity returns null when nothing was started, so this fails with a clear
        // message instead of a null pointer later; each call also takes that intent off the
        // record.
        assertTrue("nothing was started", started != null);
        return started;
    }

    @Test
    public void guideIndexExpandsAndOpensAPage() {
        GuideIndexActivity_ guides = openGuides(new Intent(app, GuideIndexActivity_.class));
        assertEquals(Arrays.asList("Getting started", "Controls", "Troubleshooting"), rows(guides, R.id.guide_index_recycler_view));

        // Tapping Getting started expands it in place, putting its two pages right after it while
        // the other groups stay where they were.
        tap(guides, R.id.guide_index_recycler_view, "Getting started");
        assertEquals(Arrays.asList("Getting started", "Pairing", "Two devices at once", "Controls", "Troubleshooting"),
                rows(guides, R.id.guide_index_recycler_view));

        // Clicking a page row starts GuidePageActivity with its title and layout id as extras.
        row(guides, R.id.guide_index_recycler_view, "Two devices at once").performClick();
        Intent page = nextStarted(guides);
        assertEquals(GuidePageActivity_.class.getName(), page.getComponent().getClassName());
        assertEquals("Two devices at once", page.getStringExtra("pageTitle"));
        assertEquals(R.layout.guide_page_multipoint, page.getIntExtra("pageLayout", 0));
    }

    @Test
    public void groupWithItsOwnSinglePageOpensItDirectly() {
        GuideIndexActivity_ guides = openGuides(new Intent(app, GuideIndexActivity_.class));
        // Controls has a single page of its own, so clicking the group opens that page instead of
        // expanding it.
        row(guides, R.id.guide_index_recycler_view, "Controls").performClick();
        Intent page = nextStarted(guides);
        assertEquals("Controls", page.getStringExtra("pageTitle"));
        assertEquals(R.layout.guide_page_controls, page.getIntExtra("pageLayout", 0));
    }

    @Test
    public void searchIntentShowsTheMatchingPages() {
        Intent search = new Intent(app, GuideIndexActivity_.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "BLUETOOTH");
        // The query is in capitals yet still finds pages, and the index list is hidden while the
        // results show.
        GuideIndexActivity_ guides = openGuides(search);
        assertEquals(View.GONE, guides.findViewById(R.id.guide_index_recycler_view).getVisibility());
        assertEquals(Arrays.asList("Pairing", "Pair again"), rows(guides, R.id.guide_search_results_recycler_view));

        row(guides, R.id.guide_search_results_recycler_view, "Pair again").performClick();
        Intent page = nextStarted(guides);
        assertEquals("Pair again", page.getStringExtra("pageTitle"));
        // Pair again opens the pairing layout under its own title.
        assertEquals(R.layout.guide_page_pairing, page.getIntExtra("pageLayout", 0));
    }

    @Test
    public void searchMenuFiltersWhileTypingAndRestoresTheIndex() {
        GuideIndexActivity_ guides = openGuides(new Intent(app, GuideIndexActivity_.class));
        MenuItem search = ((Toolbar) guides.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        assertTrue(search.isVisible());
        // The action view must be expanded before its SearchView takes a query; setQuery with
        // submit false checks filtering while typing.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("devic", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, guides.findViewById(R.id.guide_index_recycler_view).getVisibility());
        assertEquals(Arrays.asList("Two devices at once"), rows(guides, R.id.guide_search_results_recycler_view));

        // Collapsing hides the results and brings back the index, with only the three groups
        // listed.
        search.collapseActionView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, guides.findViewById(R.id.guide_search_results_recycler_view).getVisibility());
        assertEquals(Arrays.asList("Getting started", "Controls", "Troubleshooting"), rows(guides, R.id.guide_index_recycler_view));
    }

    @Test
    public void guidePageShowsItsTextsWithButtonIcons() {
        Intent intent = new Intent(app, GuidePageActivity_.class)
                .putExtra("pageTitle", "Restart and battery")
                .putExtra("pageLayout", R.layout.guide_page_troubleshooting);
        GuidePageActivity_ page = Robolectric.buildActivity(GuidePageActivity_.class, intent).setup().get();
        assertEquals("Restart and battery", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());

        // The -button_push- token in step 2 must become exactly one DrawableSpan that starts right
        // after "Battery: press ".
        TextView step = page.findViewById(R.id.guide_page_troubleshooting_step2_text);
        String text = step.getText().toString();
        assertTrue(text, text.startsWith("Battery: press "));
        assertFalse(text, text.contains("-button_push-"));
        Spanned spanned = (Spanned) step.getText();
        DrawableSpan[] icons = spanned.getSpans(0, spanned.length(), DrawableSpan.class);
        assertEquals(1, icons.length);
        assertEquals("Battery: press ".length(), spanned.getSpanStart(icons[0]));
    }

    @Test
    public void controlsPageReplacesEachTokenAndMirrorsItsImage() {
        Intent intent = new Intent(app, GuidePageActivity_.class)
                .putExtra("pageTitle", "Controls").putExtra("pageLayout", R.layout.guide_page_controls);
        GuidePageActivity_ page = Robolectric.buildActivity(GuidePageActivity_.class, intent).setup().get();
        TextView line = page.findViewById(R.id.controls_description1_1_text);
        // Both tokens in the line are replaced, each by one DrawableSpan in a gap of the text.
        assertEquals("Press   to play or pause. Hold   to start the voice assistant.", line.getText().toString());
        Spanned spanned = (Spanned) line.getText();
        assertEquals(2, spanned.getSpans(0, spanned.length(), DrawableSpan.class).length);
        // A scaleX of -1 draws the image mirrored left to right.
        assertEquals(-1f, page.findViewById(R.id.ic_additional_controls_image).getScaleX(), 0f);
    }

    // ---- F3-F5: support ----

    @Test
    public void supportShowsVersionsAndOpensItsPages() {
        // The firmware is set before connecting, so the connect-time read reports 6.1.2.
        headset.setFirmware(6, 1, 2);
        HeadsetServiceManager manager = new HeadsetServiceManager();
        manager.initialize(app);
        idleUntil("the service", () -> manager.getService() != null);
        manager.connectCompatible();
        idleUntil("the connection", () -> manager.getService().isConnected());

        SupportActivity_ support = Robolectric.buildActivity(SupportActivity_.class).setup().get();
        // The firmware line fills in only after the service reads it, so it is polled; the app
        // version and build lines are asserted directly.
        idleUntil("the firmware", () -> "Firmware 6.1.2".equals(text(support, R.id.text_firmware_version)));
        assertEquals("Version 1.2", text(support, R.id.text_app_name));
        assertEquals("Build 10", text(support, R.id.text_build_version));
        // Gone rather than invisible, so both buttons take no space in the layout.
        assertEquals(View.GONE, support.findViewById(R.id.send_logs_button).getVisibility());
        assertEquals(View.GONE, support.findViewById(R.id.send_db_button).getVisibility());

        // Contact and privacy both open WebViewActivity with url and title extras, while libraries
        // opens InfoActivity.
        support.findViewById(R.id.contact_support_button).performClick();
        Intent contact = nextStarted(support);
        assertEquals(WebViewActivity_.class.getName(), contact.getComponent().getClassName());
        assertEquals("https://example.com/support", contact.getStringExtra("url"));
        assertEquals("Support", contact.getStringExtra("title"));

        support.findViewById(R.id.privacy_button).performClick();
        Intent privacy = nextStarted(support);
        assertEquals("https://example.com/privacy", privacy.getStringExtra("url"));
        assertEquals("Privacy policy", privacy.getStringExtra("title"));

        support.findViewById(R.id.libraries_button).performClick();
        assertEquals(InfoActivity_.class.getName(), nextStarted(support).getComponent().getClassName());

        // Waits for the connect-time command, then runs the main looper for 300 ms of wall time so
        // that replies already sent are handled before the disconnect, and only the disconnect
        // decides the final firmware text.
        idleUntil("the connect-time reads", () -> headset.getCommands().contains("AT+BTR="));
        long end = System.currentTimeMillis() + 300;   // replies in flight arrive before the disconnect
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        manager.disconnect();
        // Disconnecting must leave the firmware line empty.
        idleUntil("the firmware cleared", () -> text(support, R.id.text_firmware_version).isEmpty());
    }

    @Test
    public void supportLeftAgainBeforeItsServiceIsBoundAgainCloses() {
        ActivityController<SupportActivity_> support = Robolectric.buildActivity(SupportActivity_.class).setup();
        shadowOf(Looper.getMainLooper()).idle();    // bound: the firmware listener is registered
        // Leaving, returning and leaving again in quick succession happens before the service can
        // be bound again; the test passes if none of these steps throws.
        support.pause().resume().pause();
    }

    private static String text(Activity activity, int id) {
        // Casts to TextView, so the id must name a TextView in that activity.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void webPageShowsTitleAndLoadsTheUrl() {
        Intent intent = new Intent(app, WebViewActivity_.class)
                .putExtra("title", "Support").putExtra("url", "https://example.com/support");
        WebViewActivity_ web = Robolectric.buildActivity(WebViewActivity_.class, intent).setup().get();
        assertEquals("Support", ((Toolbar) web.findViewById(R.id.toolbar)).getTitle().toString());
        WebView view = web.findViewById(R.id.web_view);
        // Robolectric's WebView loads nothing, so the shadow's last loaded URL shows what loadUrl
        // was given.
        assertEquals("https://example.com/support", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void licencesShowAsTextWithLinks() {
        InfoActivity_ info = Robolectric.buildActivity(InfoActivity_.class).setup().get();
        assertEquals("Open-source libraries", ((Toolbar) info.findViewById(R.id.toolbar)).getTitle().toString());
        TextView content = info.findViewById(R.id.text_info_content);
        String text = content.getText().toString();
        assertTrue(text, text.startsWith("This app uses:"));
        // No literal <b> remains, so the licence text is rendered from markup rather than shown
        // raw, and its links become URLSpans.
        assertFalse(text, text.contains("<b>"));
        URLSpan[] links = ((Spanned) content.getText()).getSpans(0, text.length(), URLSpan.class);
        // Only the first link is checked; with no links at all, the array access would throw.
        assertEquals("https://example.com/licenses", links[0].getURL());
    }
}
