/*
 * Drives MainActivity under Robolectric against a StandInSite that serves a page file on port 80,
 * and checks what the screen, dialogs, snackbars and started intents show. Each test builds the
 * activity with start, which first opens the site when it is given a page. stopSite closes that
 * site afterwards so port 80 is free for the next test, or for the bare ServerSockets some tests
 * open there. Fetches are waited for by watching the latest progress dialog close, or a section
 * become visible when no dialog is shown, and the site's request count shows how many fetches
 * reached it. Menu clicks return the next started intent so a test can inspect where the click
 * leads.
 */
package dalrovia.singh.hukamnama;

import static dalrovia.singh.hukamnama.Start.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import net.sgpc.StandInSite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The one message expected for being offline, for an unreachable site, and for a page from
     * which no Hukamnama could be read.
     */
    private static final String NO_NETWORK = "Check your internet connection.";
    /**
     * Null unless the test started with a page; its requests counter goes up once for every
     * connection it answers, 404s included.
     */
    private StandInSite site;
    /**
     * Kept so tests can pause and resume the same activity, which is how a return from another
     * screen is simulated.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void stopSite() throws Exception
    {
        // Left open, port 80 would stay bound, and the next test's StandInSite or ServerSocket on
        // that port would fail to bind.
        if (site != null) {
            site.close();
        }
    }

    /**
     * With a null page no site is opened, so nothing answers on port 80 unless the test itself
     * listens there; setup takes the activity through create, start and resume into view before
     * returning.
     */
    private MainActivity start(String page) throws Exception
    {
        if (page != null) {
            site = new StandInSite(Paths.get(page));
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private MainActivity startAndFetch(String page) throws Exception
    {
        MainActivity activity = start(page);
        awaitFetch();
        return activity;
    }

    /**
     * Takes the latest dialog to be the fetch's progress dialog, so it must run before any other
     * dialog opens; await gives up silently after its time limit, which the assertion turns into a
     * failure.
     */
    private static void awaitFetch() throws InterruptedException
    {
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
    }

    /** The text of the snackbar on screen, checked to be red, or null when none shows. */
    private static String snackbar(MainActivity activity)
    {
        // Idling first lets queued main-thread work run, so a snackbar shown from it is already in
        // the view tree when the lookup happens.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        if (text == null) {
            return null;
        }
        // The message text sits two levels inside the snackbar's own view, and that view's
        // background carries the colour.
        View bar = (View) text.getParent().getParent();
        assertEquals(0xFFB71C1C, ((ColorDrawable) bar.getBackground()).getColor());
        return text.getText().toString();
    }

    private static String loaded(MainActivity activity, int webView)
    {
        // Reads the HTML last handed to loadDataWithBaseURL on that WebView; the shadow records
        // the call instead of rendering it.
        return shadowOf((WebView) activity.findViewById(webView)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Returns the intent of the activity the click started, or null when it started none.
     */
    private static Intent clickMenu(MainActivity activity, int id)
    {
        shadowOf(activity).clickMenuItem(id);
        return nextStarted();
    }

    private static Intent nextStarted()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs a second of the main looper and the frame that ends the view's scroll, which Robolectric does not draw. */
    private static void settle(View view)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A failed fetch is recognised by these two views being invisible; the success test checks
     * view4 and llads3 for the visible state instead.
     */
    private static void assertSectionsHidden(MainActivity activity)
    {
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.view1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.llads1).getVisibility());
    }

    @Test
    public void startShowsTitleAndProgressDialogThatCancelCloses() throws Exception
    {
        // a site that takes the connection and never answers, so that the dialog stays up
        try (ServerSocket silentSite = new ServerSocket(80)) {
            // No page is given, so the ServerSocket alone holds port 80, and the progress dialog
            // can be inspected while the request stays pending.
            MainActivity activity = start(null);
            TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.tv1);
            assertEquals("hukmnwmw", title.getText().toString());
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            assertEquals("Daily Hukamnama", shadowOf(progress).getTitle().toString());
            // The positive button must close the dialog even though the request has had no answer.
            progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void showsTheDaysHukamnama() throws Exception
    {
        // A complete fetch of the stub page: both dates, the page number, the heading and the
        // three WebViews' texts must match what the page holds.
        MainActivity activity = startAndFetch("stubs/hukamnama.html");
        assertEquals("2 poh (sMmq 558 nwnkSwhI)", ((TextView) activity.findViewById(R.id.tvDatePunjabi)).getText().toString());
        assertEquals("AMg: 123", ((TextView) activity.findViewById(R.id.tvAngNo)).getText().toString());
        assertEquals("Wednesday, 16 December, 2026", ((TextView) activity.findViewById(R.id.tvDateEnglish)).getText().toString());
        assertEquals("hukmnwmw (gurmuKI)", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        assertTrue(loaded(activity, R.id.webView1).contains("sUhI mhlw 5 ]\nmn myry nwmu jphu idn rwqI ]1]"));
        assertTrue(loaded(activity, R.id.webView2).contains("ArQ:\nhy myry mn! idn rwq nwm jpdw rhu[1["));
        assertTrue(loaded(activity, R.id.webView3).contains("Soohee, Fifth Mehl:\nO my mind, chant the Name day and night; it is the Guru\u2019s gift."));
        // view4 and llads3 becoming visible marks a successful load, and no snackbar may appear.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view4).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llads3).getVisibility());
        assertNull(snackbar(activity));
    }

    @Test
    public void pageWithoutHukamnamaOrAnswerCutShortShowsSnackbar() throws Exception
    {
        // The page is served with a normal 200 answer but lacks the Hukamnama content, and it must
        // be reported with the same snackbar as no connection.
        Path page = Files.createTempFile("page", ".html");
        Files.writeString(page, "<html><body>No Hukamnama today</body></html>\n");
        MainActivity activity = startAndFetch(page.toString());
        assertEquals(NO_NETWORK, snackbar(activity));
        assertSectionsHidden(activity);
        // Frees port 80 so the bare ServerSocket below can bind it.
        site.close();
        // a site that closes the connection before the end of the headers
        try (ServerSocket closingSite = new ServerSocket(80)) {
            // The refresh has to be clicked before accept, because accept blocks this thread until
            // the app's connection arrives; closing that connection at once ends it before any
            // header is sent.
            clickMenu(activity, R.id.refresh);
            closingSite.accept().close();
            awaitFetch();
        }
        // The sections are still hidden after the cut-short answer.
        assertSectionsHidden(activity);
    }

    @Test
    public void unreachableSiteShowsSnackbarAndHidesSections() throws Exception
    {
        MainActivity activity = startAndFetch("stubs/hukamnama.html");
        // With the site closed nothing listens on port 80, so the refresh's connection cannot be
        // made.
        site.close();
        clickMenu(activity, R.id.refresh);
        awaitFetch();
        assertEquals(NO_NETWORK, snackbar(activity));
        assertSectionsHidden(activity);
    }

    @Test
    public void noNetworkShowsSnackbarAndFetchesNothingUntilReturnFromShare() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the same network can be restored later in the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is what GlobalApp.isNetworkAvailable reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = start("stubs/hukamnama.html");
        assertEquals(NO_NETWORK, snackbar(activity));
        clickMenu(activity, R.id.refresh);
        controller.pause().resume();
        // Zero requests after the start, the refresh and a resume: none of the three reached the
        // site while offline.
        assertEquals(0, site.requests.get());
        // a share before the Hukamnama has loaded, then a return with the network back: that fetch has no progress dialog
        shadowOf(activity).clickMenuItem(R.id.share);
        // Confirming the share dialog with nothing loaded must start no intent and explain why in
        // a snackbar.
        ShadowDialog.getLatestDialog().findViewById(R.id.btOK).performClick();
        assertNull(nextStarted());
        assertEquals("The Hukamnama has not loaded yet.", snackbar(activity));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Resuming with the network restored brings the fetch; with no progress dialog to watch,
        // the wait is on view1 turning visible.
        controller.pause().resume();
        await(() -> activity.findViewById(R.id.view1).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view1).getVisibility());
    }

    @Test
    public void refreshFromMenuAndDrawerFetchesAgain() throws Exception
    {
        MainActivity activity = startAndFetch("stubs/hukamnama.html");
        // Each fetch adds one request: 1 at start, 2 after the menu refresh, 3 after the drawer
        // item.
        clickMenu(activity, R.id.refresh);
        awaitFetch();
        assertEquals(2, site.requests.get());
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navigation_item_4, 0);
        awaitFetch();
        assertEquals(3, site.requests.get());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view1).getVisibility());
    }

    /**
     * The 200dp-tall screen makes the content taller than the ScrollView, so scrolling to a
     * section has room to move.
     */
    @Test
    @Config(qualifiers = "h200dp")
    public void drawerItemsScrollToTheirSections() throws Exception
    {
        MainActivity activity = startAndFetch("stubs/hukamnama.html");
        ScrollView scrollView = activity.findViewById(R.id.scrollView);
        NavigationView navView = activity.findViewById(R.id.nav_view);
        // Drawer item and target section pairs, last section first, so each step scrolls from the
        // previous section's position, and the first section's check follows a real scroll rather
        // than the initial position.
        int[][] items = {{R.id.navigation_item_3, R.id.ll3}, {R.id.navigation_item_2, R.id.ll2}, {R.id.navigation_item_1, R.id.ll1}};
        for (int[] item : items) {
            navView.getMenu().performIdentifierAction(item[0], 0);
            settle(scrollView);
            // The scroll must land exactly on the section's top edge.
            assertEquals(activity.findViewById(item[1]).getTop(), scrollView.getScrollY());
        }
    }

    @Test
    public void homeButtonTogglesDrawerAndBackClosesItThenLeaves() throws Exception
    {
        MainActivity activity = start(null);
        DrawerLayout drawer = activity.findViewById(R.id.drawerlayout);
        // The action bar's home item opens the drawer; settle lets the opening finish before the
        // state is read.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the open drawer, and the second, with the drawer
        // closed, finishes the activity.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTheChosenSectionAsPictureThenFetchesAgain() throws Exception
    {
        MainActivity activity = startAndFetch("stubs/hukamnama.html");
        shadowOf(activity).clickMenuItem(R.id.share);
        Dialog options = ShadowDialog.getLatestDialog();
        ((RadioButton) options.findViewById(R.id.r2)).setChecked(true);
        options.findViewById(R.id.btOK).performClick();
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Today's Hukamnama (Punjabi)"));
        assertFalse(options.isShowing());
        // Coming back from the share brings a second fetch, seen as the site's request count
        // reaching 2.
        controller.pause().resume();
        await(() -> site.requests.get() == 2);
        assertEquals(2, site.requests.get());
        // the second picture can't be saved
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), () -> { throw new IllegalStateException("no storage"); });
        shadowOf(activity).clickMenuItem(R.id.share);
        ShadowDialog.getLatestDialog().findViewById(R.id.btOK).performClick();
        assertNull(nextStarted());
        assertEquals("The picture could not be saved to share.", snackbar(activity));
    }

    @Test
    public void shareAppOpensChooserWithText() throws Exception
    {
        MainActivity activity = start(null);
        // share_app goes through a chooser that wraps an ACTION_SEND carrying the invitation text.
        Intent chooser = clickMenu(activity, R.id.share_app);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Read daily hukamnama"));
    }

    @Test
    public void aboutShowsVersionAndOkCloses() throws Exception
    {
        MainActivity activity = start(null);
        shadowOf(activity).clickMenuItem(R.id.disclaimer);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Current Version 1.0", ((TextView) about.findViewById(R.id.tvVersionName)).getText().toString());
        // The OK button must dismiss the about dialog.
        about.findViewById(R.id.btdialog).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void rateOpensStorePage() throws Exception
    {
        Intent rate = clickMenu(start(null), R.id.starrating);
        // The store link uses the app's package name as its id.
        assertEquals("https://play.google.com/store/apps/details?id=dalrovia.singh.hukamnama", rate.getDataString());
    }

    @Test
    public void facebookOpensPageInAppWhenInstalledElseInBrowser() throws Exception
    {
        MainActivity activity = start(null);
        assertTrue(clickMenu(activity, R.id.facebookLike).getDataString().startsWith("https://www.facebook.com/"));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        assertTrue(clickMenu(activity, R.id.facebookLike).getDataString().startsWith("fb://page/"));
    }

    @Test
    public void otherAppsFromMenuAndBannerOpenDeveloperPage() throws Exception
    {
        MainActivity activity = start(null);
        String developerPage = "https://play.google.com/store/apps/developer?id=ExampleDeveloper";
        // The menu item and the llads2 banner must both lead to the same developer page.
        assertEquals(developerPage, clickMenu(activity, R.id.other_apps).getDataString());
        activity.findViewById(R.id.llads2).performClick();
        assertEquals(developerPage, nextStarted().getDataString());
    }

    @Test
    public void emailOpensChooserOrSaysNoClient() throws Exception
    {
        MainActivity activity = start(null);
        // By default a chooser is started, wrapping an email intent of type message/rfc822.
        Intent email = clickMenu(activity, R.id.email_us).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        // checkActivities makes startActivity throw when nothing resolves the intent, as with no
        // email app, and the activity must answer with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.email_us);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }
}
