/*
 * Robolectric tests that start the launcher screen from the manifest's launch intent and check,
 * against a local SplashServer, the more-apps list, its cache in shared preferences, the rate
 * dialog's count rules, ApiClient's outcome routing, the exit screen and the web page. setUp gives
 * every test a fresh server and resets the static AppConfig values and Start_Activity lists,
 * because static state outlives a single test. Within one test method the activity is relaunched
 * several times, and each step relies on the preferences left behind by the steps before it, so
 * the steps are not independent.
 */
package sellatra.moviedownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import sellatra.moviedownloader.prefs.ApiClient;
import sellatra.moviedownloader.stubs.SplashServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Snapshot of the AppConfig URLs taken once at class load; setUp writes them back before every
     * test because the first test expects a successful fetch to overwrite both fields.
     */
    static final String DEV = AppConfig.developerUrl, BLOG = AppConfig.blogUrl;
    /**
     * Keys in the app-name preferences file for the fetch time and the cached response; FMT is the
     * day-month-year, 24-hour pattern the stored time is parsed with.
     */
    static final String TIME = "time_of_get_app_splash", JSON = "splash1_json", FMT = "dd-MM-yyyy HH:mm:ss";
    Application app;
    SplashServer server;
    /**
     * Base URL of a server that was started and then stopped, so connecting to it fails; pointing
     * serviceUrl here simulates no connection, which apiClientOutcomes expects as code 0.
     */
    String closed;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Starting and stopping a throwaway server yields a loopback port with nothing listening;
        // the real server then takes its own free port.
        SplashServer dead = SplashServer.start(new File("target"));
        closed = dead.baseUrl();
        dead.stop();
        server = SplashServer.start(new File("target"));
        // SplashServer accepts any prefix before spalsh_17/<n>, so /service only has to start a
        // valid path.
        AppConfig.serviceUrl = server.baseUrl() + "/service";
        AppConfig.developerUrl = DEV;
        AppConfig.blogUrl = BLOG;
        AppConfig.adsEnabled = true;
        // These lists are static and survive from test to test, so they are cleared so that no
        // test starts with the previous test's apps.
        Start_Activity.appNames.clear();
        Start_Activity.appLinks.clear();
        Start_Activity.imageUrls.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Preferences file named after the app_name string, where the tests expect the cached splash
     * JSON and its fetch time.
     */
    SharedPreferences splash() {
        return app.getSharedPreferences(app.getString(R.string.app_name), 0);
    }

    SharedPreferences rate() {
        return app.getSharedPreferences(app.getPackageName(), 0);
    }

    /**
     * Checks that the manifest's launch intent names Start_Activity, so a manifest change fails
     * here; setup() takes the activity through create, start and resume.
     */
    Start_Activity launch() {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Start_Activity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(Start_Activity.class, i).setup().get();
    }

    /**
     * Polls every 50 ms until the adapter has items or ms has passed, idling the main looper so
     * results posted there run; with ms 0 the loop never runs and only what setup produced is
     * read. Measuring and laying out at 2000 by 300 makes the RecyclerView create child views, and
     * only those are read, so rows that do not fit are missing from the result.
     */
    List<String> names(Activity a, int ms) throws Exception {
        RecyclerView list = a.findViewById(R.id.grid_More_Apps);
        for (int t = 0; t < ms && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 300);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.txtname)).getText().toString());
        return out;
    }

    /**
     * Current time shifted by offsetMs in FMT and the default zone; at(-2 * 3600000L) gives the
     * moment two hours ago.
     */
    static String at(long offsetMs) {
        return new SimpleDateFormat(FMT).format(new Date(Calendar.getInstance().getTimeInMillis() + offsetMs));
    }

    // J1: launcher → fetch, store, show, links, row tap; cache within 6 h; failing service; offline banner.
    @Test
    public void launchShowsMoreAppsFromServiceThenCache() throws Exception {
        Start_Activity a = launch();
        assertEquals(View.GONE, a.findViewById(R.id.banner_layout).getVisibility());
        // The expected names and their order are the first apps of splash.json as the server
        // returns them, allowing up to 10 s for the fetch.
        assertEquals(List.of("Sample Notes", "Pocket Weather", "Quick Timer"), names(a, 10000));
        assertTrue(splash().getString(JSON, "").contains("Quick Timer"));
        String stored = splash().getString(TIME, "");
        assertTrue(Math.abs(new SimpleDateFormat(FMT).parse(stored).getTime() - Calendar.getInstance().getTimeInMillis()) < 60000);
        assertEquals("https://apps.example/developer", AppConfig.developerUrl);
        assertEquals("https://apps.example/privacy", AppConfig.blogUrl);
        ((RecyclerView) a.findViewById(R.id.grid_More_Apps)).getChildAt(1).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://apps.example/weather", view.getDataString());

        // Second launch: names cleared and the service unreachable, yet three rows appear at once
        // (ms 0) and the stored time is unchanged, so the list must come from the cache written
        // minutes earlier.
        Start_Activity.appNames.clear();
        AppConfig.serviceUrl = closed;
        assertEquals(3, names(launch(), 0).size());
        assertEquals(stored, splash().getString(TIME, ""));

        // Third launch: empty preferences, and a base ending in ? so the appended path becomes a
        // query string, the request path is /x and the server answers 404.
        splash().edit().clear().commit();
        Start_Activity.appNames.clear();
        Start_Activity.appLinks.clear();
        AppConfig.serviceUrl = server.baseUrl() + "/x?";
        Start_Activity failed = launch();
        // A failed fetch must leave the list empty and store no JSON, while the start button still
        // leads to HomeActivity.
        assertTrue(names(failed, 1000).isEmpty());
        assertEquals("", splash().getString(JSON, ""));
        failed.findViewById(R.id.start).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(failed).getNextStartedActivity().getComponent().getClassName());

        // Removing the active network simulates an offline launch; the banner is then expected
        // visible.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(View.VISIBLE, launch().findViewById(R.id.banner_layout).getVisibility());
    }

    /**
     * Advances the paused main-looper clock to 2.9 s, notes the latest dialog, then moves on to
     * 3.1 s; a dialog is returned only if a new one appeared in that window and is showing, so one
     * left from an earlier launch, or one shown before 2.9 s, yields null.
     */
    Dialog prompt(Start_Activity a) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog d = ShadowDialog.getLatestDialog();
        return d != before && d != null && d.isShowing() ? d : null;
    }

    // J2: first launch shows the rate dialog after 3 s; Rate, Later, No thanks.
    @Test
    public void ratePromptOnFirstLaunch() {
        AppConfig.serviceUrl = closed;
        Start_Activity a = launch();
        Dialog d = prompt(a);
        assertNotNull(d);
        // Rate is expected to open the Play Store URL, mark the app rated and dismiss the dialog.
        d.findViewById(R.id.rate).performClick();
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(AppConfig.playStoreUrl, market.getDataString());
        assertTrue(AppConfig.loadBoolean(a, "isRated"));
        assertFalse(d.isShowing());

        // Count 1 is the state that shows the prompt; No thanks and Remind later are each expected
        // to leave it at 1.
        AppConfig.saveInt(app, "dialog_count", 1);
        Start_Activity b = launch();
        prompt(b).findViewById(R.id.nothanks).performClick();
        assertEquals(1, AppConfig.loadInt(app, "dialog_count"));
        assertFalse(AppConfig.loadBoolean(app, "isRated"));

        // Remind later is also expected to turn adsEnabled off, and the next launch must show no
        // prompt although the count is still 1.
        prompt(launch()).findViewById(R.id.remindlater).performClick();
        assertEquals(1, AppConfig.loadInt(app, "dialog_count"));
        assertFalse(AppConfig.adsEnabled);
        assertNull(prompt(launch()));
    }

    // Rule: prompt only at count 1; the count advances 1..5 per launch only once rated.
    @Test
    public void rateCountCycle() {
        AppConfig.serviceUrl = closed;
        AppConfig.saveInt(app, "dialog_count", 3);
        assertNull(prompt(launch()));
        assertEquals(3, AppConfig.loadInt(app, "dialog_count"));
        // Once rated, four launches are expected to step the count from 3 to 4, then 5, then wrap
        // to 1 and 2.
        AppConfig.saveBoolean(app, "isRated", true);
        List<Integer> counts = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            launch();
            counts.add(AppConfig.loadInt(app, "dialog_count"));
        }
        assertEquals(List.of(4, 5, 1, 2), counts);
    }

    // Rule: stored time 2 h ago uses the cache; 7 h ago or in the future fetches.
    @Test
    public void sixHourCacheDecision() throws Exception {
        String cached = "{\"data\":[{\"application_name\":\"C\",\"application_link\":\"x:c\",\"icon\":\"c\"}]}";
        // The three stored times are 2 h ago, 7 h ago and 2 h in the future.
        String[] times = {at(-2 * 3600000L), at(-7 * 3600000L), at(2 * 3600000L)};
        for (String time : times) {
            splash().edit().putString(JSON, cached).putString(TIME, time).commit();
            Start_Activity.appNames.clear();
            Start_Activity a = launch();
            // Identity comparison works because time is the very String object taken from the
            // array.
            if (time == times[0]) {
                assertEquals(List.of("C"), names(a, 0));
                // Half a second gives any background fetch time to finish; after it, the time and
                // the JSON must still be the cached ones.
                Thread.sleep(500);
                assertEquals(time, splash().getString(TIME, ""));
                assertEquals(cached, splash().getString(JSON, ""));
            } else {
                // A stale or a future time is expected to trigger a fresh fetch of three apps and
                // a new stored time.
                assertEquals(3, names(a, 10000).size());
                assertNotEquals(time, splash().getString(TIME, ""));
            }
        }
    }

    // Rule: ApiClient sends 2xx to onSuccess, 404 and no connection (code 0) to onFailure.
    @Test
    public void apiClientOutcomes() {
        List<String> got = new ArrayList<>();
        ApiClient.ResponseCallback cb = new ApiClient.ResponseCallback() {
            // ok200true means a 200 answer whose body names Quick Timer; entries are recorded in
            // call order.
            public void onSuccess(int code, String body) { got.add("ok" + code + body.contains("Quick Timer")); }
            public void onFailure(int code, String body) { got.add("fail" + code); }
        };
        // Nothing waits or idles between the calls, so each callback must have run before request
        // returns for the list to match.
        ApiClient.request("", "spalsh_17/3", false, cb);
        AppConfig.serviceUrl = server.baseUrl() + "/x?";
        ApiClient.request("", "spalsh_17/3", false, cb);
        AppConfig.serviceUrl = closed;
        ApiClient.request("", "spalsh_17/3", false, cb);
        assertEquals(List.of("ok200true", "fail404", "fail0"), got);
    }

    // J10: Back on the launcher screen opens the exit screen: grid tap, privacy, developer.
    @Test
    public void backOpensExitScreen() throws Exception {
        Start_Activity s = launch();
        names(s, 10000);
        s.onBackPressed();
        assertTrue(s.isFinishing());
        // Back is expected to finish the launcher and start MainActivity, which is then built from
        // that same intent.
        Intent exit = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
        MainActivity m = Robolectric.buildActivity(MainActivity.class, exit).setup().get();
        GridView grid = m.findViewById(R.id.grid_more_apps);
        assertEquals(3, grid.getAdapter().getCount());
        // The cell at position 2 is built straight from the adapter and clicked with position and
        // id 2; the third app's link is expected in the view intent.
        View cell = grid.getAdapter().getView(2, null, grid);
        assertEquals("Quick Timer", ((TextView) cell.findViewById(R.id.txtname)).getText().toString());
        grid.performItemClick(cell, 2, 2);
        Intent view = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://apps.example/timer", view.getDataString());
        m.findViewById(R.id.btn_privacy).performClick();
        assertEquals(WebActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        m.findViewById(R.id.btn_developer).performClick();
        assertEquals("https://apps.example/developer", shadowOf(m).getNextStartedActivity().getDataString());
    }

    // J11: WebActivity loads blogUrl with JavaScript; other schemes go out via ACTION_VIEW; Back closes.
    @Test
    public void blogPage() {
        AppConfig.blogUrl = "https://blog.test/p";
        WebActivity w = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)).setup().get();
        WebView web = w.findViewById(R.id.wvPrivacyPolicy);
        assertEquals("https://blog.test/p", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.c"));
        Intent out = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("mailto:a@b.c", out.getDataString());
        // From here Robolectric throws ActivityNotFoundException when no activity handles a
        // started intent; nohandler:x must still return true, http must stay inside the WebView,
        // and nothing further may be started.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "nohandler:x"));
        assertFalse(client.shouldOverrideUrlLoading(web, "http://blog.test/q"));
        assertNull(shadowOf(w).getNextStartedActivity());
        w.onBackPressed();
        assertTrue(w.isFinishing());
    }
}
