/*
 * Robolectric tests for the home screen and its drawer, the browser's address and link rules, the
 * rate prompt, the settings screen and storage handling. The helpers build HomeActivity and idle
 * the paused main looper so fragment transactions and delayed posts run. They then read back the
 * shown fragment or the next launched activity. home() clears earlier launches, so next() sees
 * only those caused after it returns.
 */
package sellatra.moviedownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import sellatra.moviedownloader.fragments.*;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The page the browser falls back to, both as its default home and in place of youtube
     * addresses.
     */
    static final String WELCOME = "file:///android_res/raw/welcome.html";

    @Before
    public void mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static HomeActivity home(Intent i) {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class, i).setup().get();
        // One second of looper time lets the first fragment and any short delays finish before the
        // test looks.
        idle();
        shadowOf(a).clearNextStartedActivities();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void settle(DrawerLayout d) {
        // The drawer's slide advances through computeScroll; 60 steps of 20 ms give 1.2 s of
        // looper time for it to come to rest.
        for (int i = 0; i < 60; i++) {
            d.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String ext(String name) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + name;
    }

    private static Fragment shown(HomeActivity a) {
        // Idling first runs any pending fragment transaction, so the fragment found is the one
        // just chosen.
        idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static Fragment nav(HomeActivity a, int id) {
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(id));
        return shown(a);
    }

    private static String next(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Returns null when nothing was launched, which the link tests use to prove a link was not
        // handed on.
        return i == null ? null : i.getComponent().getClassName();
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    // J3: Start opens Home; the folder is made and stored, space figures shown, Browser and Settings open
    @Test
    public void startOpensHomeWithFolderAndSpace() {
        Start_Activity start = Robolectric.buildActivity(Start_Activity.class).setup().get();
        start.findViewById(R.id.start).performClick();
        Intent i = shadowOf(start).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), i.getComponent().getClassName());
        // 655360 of 2621440 blocks free is 25% free; the bar below shows the used share, 750 of
        // 1000.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2621440, 655360, 655360);
        HomeActivity a = home(i);
        // The expected folder sits directly under external storage and must exist as a directory
        // once Home has started.
        String folder = ext("HD Video Downloader");
        assertTrue(new File(folder).isDirectory());
        assertEquals(folder, prefs().getString("downloadFolder", null));
        assertEquals("converted", prefs().getString("folder", null));
        Fragment f = shown(a);
        assertTrue(f instanceof HomeFragment);
        View v = f.getView();
        assertEquals(folder, ((TextView) v.findViewById(R.id.folder)).getText().toString());
        assertEquals("2.5 Gb  (25%)", ((TextView) v.findViewById(R.id.internalSpace)).getText().toString());
        ProgressBar bar = v.findViewById(R.id.progressInternalSpace);
        assertEquals(1000, bar.getMax());
        assertEquals(750, bar.getProgress());
        // Storage mounted in mount() keeps the external figures visible and filled in.
        assertEquals(View.VISIBLE, v.findViewById(R.id.externalSpace).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.progressExternalSpace).getVisibility());
        assertTrue(((TextView) v.findViewById(R.id.externalSpace)).getText().length() > 0);
        v.findViewById(R.id.fab_settings).performClick();
        assertEquals(PreferencesActivity.class.getName(), next(a));
        v.findViewById(R.id.fab_browser).performClick();
        assertTrue(shown(a) instanceof BrowserFragment);
    }

    // J4: menu opens the drawer; items switch screens; Back closes drawer, steps back, returns Home, leaves
    @Test
    public void drawerItemsAndBack() {
        HomeActivity a = home(null);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // The menu button opens the drawer; settle lets the slide finish before its state is read.
        a.findViewById(R.id.btn_menu).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(nav(a, R.id.nav_video) instanceof VideoListFragment);
        assertTrue(nav(a, R.id.nav_download) instanceof DownloadListFragment);
        assertTrue(nav(a, R.id.nav_home) instanceof HomeFragment);
        // Settings is a separate activity, not a fragment, so it is checked through the launched
        // intent.
        nav(a, R.id.nav_settings);
        assertEquals(PreferencesActivity.class.getName(), next(a));
        BrowserFragment b = (BrowserFragment) nav(a, R.id.nav_browser);
        a.findViewById(R.id.btn_menu).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back presses are taken in order. An open drawer closes first, then the web view goes
        // back while it can, then a non-home screen returns to Home. Only from Home does the
        // activity finish.
        a.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertSame(b, shown(a));
        // The shadow's history flag decides canGoBack, so Back here must call goBack once and keep
        // the browser shown.
        shadowOf(b.webView).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(b.webView).getGoBackInvocations());
        assertSame(b, shown(a));
        shadowOf(b.webView).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(shown(a) instanceof HomeFragment);
        // Videos, like the browser, returns to Home on Back rather than finishing.
        nav(a, R.id.nav_video);
        a.onBackPressed();
        assertTrue(shown(a) instanceof HomeFragment);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // J5: home page loads; typed text with Go or the keyboard's Go; stop/reload button
    @Test
    public void browserLoadsWhatIsTyped() {
        HomeActivity a = home(null);
        BrowserFragment b = (BrowserFragment) nav(a, R.id.nav_browser);
        View v = b.getView();
        // The default home setting loads the welcome page, and JavaScript starts enabled.
        assertEquals(WELCOME, shadowOf(b.webView).getLastLoadedUrl());
        assertTrue(b.webView.getSettings().getJavaScriptEnabled());
        EditText url = v.findViewById(R.id.urlText);
        url.setText("www.x.com");
        v.findViewById(R.id.go).performClick();
        assertEquals("http://www.x.com", shadowOf(b.webView).getLastLoadedUrl());
        url.setText("funny cats");
        // 2 is the Go action code the keyboard sends. Text that is not an address becomes a
        // search, with spaces encoded as %20.
        url.onEditorAction(2);
        assertEquals("http://www.google.com/search?q=funny%20cats", shadowOf(b.webView).getLastLoadedUrl());
        url.setText("https://a.example/p?q=1");
        url.onEditorAction(2);
        // A complete address with a scheme and a query is loaded unchanged.
        assertEquals("https://a.example/p?q=1", shadowOf(b.webView).getLastLoadedUrl());
        View action = v.findViewById(R.id.action);
        // The button's tag tracks its mode. Pressing it while loading stops the load and switches
        // to reload; pressing reload reloads once and switches back to stop.
        assertEquals("stop", action.getTag());
        action.performClick();
        assertEquals("reload", action.getTag());
        action.performClick();
        assertEquals("stop", action.getTag());
        assertEquals(1, shadowOf(b.webView).getReloadInvocations());
    }

    // Rules: address rewriting to the welcome page, media links to the download screen, image endings excepted
    @Test
    public void browserLinkRules() {
        HomeActivity a = home(null);
        BrowserFragment b = (BrowserFragment) nav(a, R.id.nav_browser);
        WebView w = b.webView;
        WebViewClient c = shadowOf(w).getWebViewClient();
        EditText url = b.getView().findViewById(R.id.urlText);
        url.setText("youtube cats");
        // A search naming youtube goes to the welcome page instead of the search engine.
        url.onEditorAction(2);
        assertEquals(WELCOME, shadowOf(w).getLastLoadedUrl());
        w.loadUrl("http://m.youtube.com/x");
        // A youtube page loaded directly is also replaced by the welcome page once it finishes.
        c.onPageFinished(w, "http://m.youtube.com/x");
        assertEquals(WELCOME, shadowOf(w).getLastLoadedUrl());
        // youtube links are swallowed: they are overridden, yet nothing is launched.
        assertTrue(c.shouldOverrideUrlLoading(w, "http://www.youtube.com/w"));
        assertNull(next(a));
        assertFalse(c.shouldOverrideUrlLoading(w, "http://a.example/page.html"));
        // Dots inside the name do not make a page a media link.
        assertFalse(c.shouldOverrideUrlLoading(w, "http://www.movies.example/my.docs.html"));
        // mp4 in the host alone does not count as a media ending.
        c.onLoadResource(w, "http://www.mp4.example/");
        assertNull(next(a));
        // Endings match regardless of case and with a query after them, and apk counts alongside
        // audio and video.
        for (String link : new String[] {"http://a.example/v.mp4", "http://a.example/s.MP3?x", "http://a.example/app.apk"}) {
            assertTrue(c.shouldOverrideUrlLoading(w, link));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(VideoDownloaderBrowserActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(link, i.getDataString());
            assertEquals("video/*", i.getType());
            // Right after a launch, the next media link is neither overridden nor launched. The
            // one after that is handled again, as the next round of the loop shows.
            assertFalse(c.shouldOverrideUrlLoading(w, "http://a.example/next.mp4"));
            assertNull(next(a));
        }
        // An image ending wins even when a media ending comes before it.
        c.onLoadResource(w, "http://a.example/a.mp4.jpg");
        assertNull(next(a));
        // Resources the page loads follow the same rule as clicked links, query included.
        c.onLoadResource(w, "http://a.example/clip.mp4?x=1");
        assertEquals("http://a.example/clip.mp4?x=1", shadowOf(a).getNextStartedActivity().getDataString());
        // Again, the media link right after a launch is passed over.
        c.onLoadResource(w, "http://a.example/again.mp4");
        assertNull(next(a));
    }

    // J2 in Videos: the rate prompt shows after 3 s, and is dropped when the screen is left before
    @Test
    public void videosRatePrompt() {
        // Ads enabled and a count of 1 make entering Videos schedule the prompt.
        AppConfig.adsEnabled = true;
        AppConfig.saveInt(RuntimeEnvironment.getApplication(), "dialog_count", 1);
        org.robolectric.android.controller.ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        nav(c.get(), R.id.nav_video);
        // Three seconds of looper time reach the prompt's delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.nothanks).performClick();
        nav(c.get(), R.id.nav_video);
        // Destroying Home before the delay runs must drop the pending prompt, so the latest dialog
        // stays the dismissed one.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // J9: Settings holds folder, home, javascript; changes reach Home and Browser
    @Test
    public void settingsChangeWhatScreensRead() {
        home(null);
        // The preference edits below go to the default shared preferences, which the next Home
        // reads.
        PreferencesActivity s = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        EditTextPreference folder = (EditTextPreference) s.findPreference("folder");
        EditTextPreference homePage = (EditTextPreference) s.findPreference("home");
        CheckBoxPreference js = (CheckBoxPreference) s.findPreference("javascript");
        assertTrue(js.isChecked());
        folder.setText("MyVids");
        homePage.setText("http://start.example/");
        js.setChecked(false);
        // A second run of Home picks up the new folder name, creates that folder and shows it.
        HomeActivity a = home(null);
        assertEquals(ext("MyVids"), prefs().getString("downloadFolder", null));
        assertTrue(new File(ext("MyVids")).isDirectory());
        assertEquals(ext("MyVids"), ((TextView) shown(a).getView().findViewById(R.id.folder)).getText().toString());
        BrowserFragment b = (BrowserFragment) nav(a, R.id.nav_browser);
        // The browser loads the home setting and follows the unchecked javascript box.
        assertEquals("http://start.example/", shadowOf(b.webView).getLastLoadedUrl());
        assertFalse(b.webView.getSettings().getJavaScriptEnabled());
    }

    // Rules: StorageUtils volumes and mounted state; unmounted storage uses app files and hides external figures
    @Test
    public void storageFollowsMountedState() {
        // The first volume must be the primary external storage directory.
        assertEquals(Environment.getExternalStorageDirectory(), StorageUtils.getStorageVolumes().get("sdCard"));
        assertTrue(StorageUtils.isExternalSdCardPresent());
        // Unmounting flips isExternalSdCardPresent. On the next Home, downloadFolder is left unset
        // and the external figures are hidden.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(StorageUtils.isExternalSdCardPresent());
        HomeActivity a = home(null);
        assertNull(prefs().getString("downloadFolder", null));
        assertEquals(View.GONE, shown(a).getView().findViewById(R.id.externalSpace).getVisibility());
    }
}
