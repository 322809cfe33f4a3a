/*
 * Robolectric tests for the download flow: the confirm screen opened by VIEW or SEND intents,
 * enqueueing, the downloads list and its status rows, the videos grid, and the name and size
 * helpers. Each test starts from the state setUp builds: mounted storage, a 5000-byte clip.mp4
 * served by SplashServer, the download folder pointed at a private directory, and cleared static
 * lists. Background work reaches the UI through the paused main looper, so the waits go through
 * waitFor, which sleeps and also drains that looper.
 */
package sellatra.moviedownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import sellatra.moviedownloader.adapter.DownloadListAdapter;
import sellatra.moviedownloader.model.DownloadInfo;
import sellatra.moviedownloader.model.DownloadItem;
import sellatra.moviedownloader.stubs.SplashServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    Application app;
    File dir, src;
    /**
     * Serves the files in src over local HTTP. tearDown stops it so its port is released between
     * tests.
     */
    SplashServer srv;
    /**
     * Latches true once a notification has been seen, because the count may drop again before the
     * toast arrives.
     */
    boolean posted;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(app.getFilesDir(), "dl");
        src = new File(app.getCacheDir(), "src");
        dir.mkdirs();
        src.mkdirs();
        // 5000 zero bytes; a finished download is detected by the copy reaching this exact length.
        Files.write(new File(src, "clip.mp4").toPath(), new byte[5000]);
        srv = SplashServer.start(src);
        // downloadFolder points the app at dir, so downloads land where the tests read them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("folder", "converted")
                .putString("downloadFolder", dir.getPath()).commit();
        AppConfig.saveInt(app, "dialog_count", 2);
        // These lists, and the adapter's activity and listView, are static and outlive a test.
        // Resetting them keeps rows from earlier tests out.
        AppConfig.downloadItems.clear();
        AppConfig.downloadInfos.clear();
        DownloadListAdapter.activity = null;
        DownloadListAdapter.listView = null;
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    Activity open(Intent i) {
        return Robolectric.buildActivity(VideoDownloaderBrowserActivity.class, i).setup().get();
    }

    Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Polls for up to about 10 seconds: 100 rounds of a 100 ms sleep, each followed by running at
     * most 999 queued main-looper tasks. The final assert fails the test when time runs out.
     */
    static void waitFor(BooleanSupplier c) throws Exception {
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) {
            Thread.sleep(100);
            // Tasks run one at a time so the condition is rechecked after each one, stopping as
            // soon as it holds.
            for (int j = 0; j < 999 && !l.isIdle() && !c.getAsBoolean(); j++) l.runOneTask();
        }
        assertTrue(c.getAsBoolean());
    }

    @Test
    public void viewLinkIsEnqueuedIntoFolder() throws Exception {
        // J6: a browser's VIEW link shows folder and name; Start downloads it there and closes
        Activity a = open(view(srv.baseUrl() + "/files/clip.mp4"));
        assertEquals(dir.getPath(), text(a, R.id.textSaveFolder));
        assertEquals("clip.mp4", text(a, R.id.editFileName));
        a.findViewById(R.id.startBtn).performClick();
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        // Start enqueues and finishes the screen, but the file arrives later, so its length is
        // awaited rather than asserted at once.
        assertTrue(a.isFinishing());
        File out = new File(dir, "clip.mp4");
        waitFor(() -> out.length() == 5000);
    }

    @Test
    public void sharedLinkToExistingFileAsksOverwrite() throws Exception {
        // J6: SEND text naming an existing file asks first; Yes downloads over it
        File out = new File(dir, "clip.mp4");
        // A 3-byte file already in place; a final length of 5000 proves that Yes replaced it.
        Files.write(out.toPath(), new byte[3]);
        Activity a = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, srv.baseUrl() + "/files/clip.mp4"));
        a.findViewById(R.id.startBtn).performClick();
        // The existing name holds the screen open behind a confirmation dialog instead of starting
        // at once.
        assertFalse(a.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        waitFor(() -> out.length() == 5000);
    }

    @Test
    public void refusedLinkIsDownloadedInApp() throws Exception {
        // J6: a non-http link goes to DownloadTask: file saved, progress notified, path toasted
        Activity a = open(view("file://" + src + "/clip.mp4"));
        a.findViewById(R.id.startBtn).performClick();
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        String path = dir + "/clip.mp4";
        // Waits for two signs: a notification at some point, and a toast ending with a space and
        // the saved path.
        waitFor(() -> (posted |= nm.size() > 0) && ShadowToast.getTextOfLatestToast().endsWith(" " + path));
        assertEquals(5000, new File(path).length());
        // none.mp4 does not exist in src, so the same path must end in the failure toast.
        open(view("file://" + src + "/none.mp4")).findViewById(R.id.startBtn).performClick();
        waitFor(() -> "Download failed.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyLinkShowsClosingError() {
        // J6: an empty shared link shows "Error!"; Close ends the screen
        Activity a = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, ""));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error!", shadowOf(d).getTitle());
        // The neutral button is Close; idling runs its handler so the finishing state is set
        // before it is checked.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void proposedNameRules() {
        // J6 rules: extension added, characters and slashes removed, over 40 chars gives File_<n>
        new File(dir, "sub").mkdir();
        // %, &, !, ?, = and @ are all absent from the proposed name, and the .mp4 ending survives.
        assertEquals("ab.mp4", text(open(view("http://h/v.mp4/a%&!?=@b")), R.id.editFileName));
        // 41 x's plus .mp4 runs past the 40-character limit, so a numbered File_ name replaces it.
        assertEquals("File_1.mp4", text(open(view("http://h/" + "x".repeat(41) + ".mp4")), R.id.editFileName));
    }

    /**
     * Opens the download screen for a loopback address and presses Start. It then accepts the
     * connection that follows and answers with an HTTP/1.0 200 header and the first 1024 bytes.
     * The socket is returned open, so the download keeps running until the test sends more or
     * closes it.
     */
    Socket serve(ServerSocket ss, String name, long length) throws Exception {
        open(view("http://127.0.0.1:" + ss.getLocalPort() + "/" + name)).findViewById(R.id.startBtn).performClick();
        Socket s = ss.accept();
        s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + length + "\r\n\r\n").getBytes());
        s.getOutputStream().write(new byte[1024]);
        return s;
    }

    @Test
    public void downloadsListPollsAndCancels() throws Exception {
        // J7: running downloads listed with name, progress, done/total; finished, failed, cancelled rows
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // accept() gives up after 10 seconds, so a download that never connects fails the test
        // instead of hanging it.
        ss.setSoTimeout(10000);
        // 3L << 30 is 3221225472 bytes, the 3 GB total the third row must show. The long shift
        // keeps the value from overflowing int.
        Socket ok = serve(ss, "a.mp4", 2048), bad = serve(ss, "b.mp4", 2048), gone = serve(ss, "c.mp4", 3L << 30);
        waitFor(() -> running() == 3);
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        h.onNavigationItemSelected(((NavigationView) h.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_download));
        h.getSupportFragmentManager().executePendingTransactions();
        ListView l = (ListView) h.findViewById(R.id.id_list_download);
        // With 1024 of 2048 bytes sent, the first row reads 1 KB/2 KB, and its bar below shows
        // 1024 * 100 / 2048 = 50.
        waitFor(() -> l.getChildCount() == 3 && text(l.getChildAt(0), R.id.id_text_size).equals("1 KB/2 KB")
                && text(l.getChildAt(2), R.id.id_text_size).equals("1 KB/3 GB"));
        assertEquals(50, ((ProgressBar) l.getChildAt(0).findViewById(R.id.progress)).getProgress());
        for (int i = 0; i < 3; i++) assertEquals("abc".charAt(i) + ".mp4", text(l.getChildAt(i), R.id.id_text_filename));
        l.getChildAt(2).findViewById(R.id.btnCancel).performClick();
        // Cancel only asks first; the download keeps running until the dialog's Yes.
        assertEquals(3, running());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled row stays in the list, but its layout is hidden, and the partial c.mp4 is
        // removed.
        assertEquals(View.GONE, l.getChildAt(2).findViewById(R.id.layout).getVisibility());
        assertEquals(2, running());
        assertFalse(new File(dir, "c.mp4").exists());
        // Sending the remaining 1024 bytes and closing cleanly completes a.mp4 at its declared
        // length.
        ok.getOutputStream().write(new byte[1024]);
        ok.close();
        // Linger 0 makes close send a reset instead of a normal end, so b.mp4 breaks off short and
        // is reported as failed.
        bad.setSoLinger(true, 0);
        bad.close();
        waitFor(() -> text(l.getChildAt(0), R.id.id_text_status).equals("Complate")
                && text(l.getChildAt(1), R.id.id_text_status).equals("failed"));
        gone.close();
        ss.close();
    }

    int running() {
        // Counts DownloadManager entries in the running state, the measure the test uses for
        // enqueued and cancelled downloads.
        return ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE))
                .query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_RUNNING)).getCount();
    }

    @Test
    public void videosGridPlaysSharesDeletes() throws Exception {
        // J8: the folder's files show in a 2-column grid; the dialog plays, shares and deletes
        File v = new File(dir, "clip.mp4");
        // 1572864 bytes is 1.5 × 1048576, shown as 1.50 MB on both the card and the dialog.
        Files.write(v.toPath(), new byte[1572864]);
        Files.write(new File(dir, "n.txt").toPath(), new byte[5]);
        Files.write(new File(dir, "x.fvh").toPath(), new byte[5]);
        new File(dir, "sub").mkdir();
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        h.onNavigationItemSelected(((NavigationView) h.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_video));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) h.findViewById(R.id.video_list);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Of clip.mp4, n.txt, x.fvh and the sub directory, only two entries are listed.
        assertEquals(2, grid.getAdapter().getItemCount());
        View card = null;
        for (int i = 0; i < grid.getChildCount(); i++) if (text(grid.getChildAt(i), R.id.listview_path).equals("clip.mp4")) card = grid.getChildAt(i);
        assertEquals("1.50 MB", text(card, R.id.listview_size));
        card.performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("clip.mp4", text(d.getWindow().getDecorView(), R.id.textName));
        assertEquals("1.50 MB", text(d.getWindow().getDecorView(), R.id.textSize));
        d.findViewById(R.id.fab_play).performClick();
        Intent play = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(v), play.getData());
        assertEquals("video/mp4", play.getType());
        card.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fab_share).performClick();
        // Share goes through a chooser, so the SEND intent is unwrapped from the EXTRA_INTENT of
        // the started one.
        Intent share = shadowOf(h).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(v), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(AppConfig.appName));
        card.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fab_delete).performClick();
        // Delete asks for confirmation first, so the file is still there at this point.
        assertTrue(v.exists());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(v.exists());
        assertEquals(1, grid.getAdapter().getItemCount());
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast must be a media-scanner request for the deleted file's Uri.
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(v), scan.getData());
    }

    @Test
    public void downloadRowStatusCodes() {
        // J7 rules: 1001 Complate, 1003 hidden, 1005 failed, 1006 polls again
        DownloadListAdapter.activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadListAdapter.listView = new ListView(app);
        DownloadListAdapter ad = new DownloadListAdapter(app);
        View[] r = new View[4];
        for (int i = 0; i < 4; i++) {
            DownloadInfo in = new DownloadInfo();
            // Each row needs a DownloadInfo at the same index as its DownloadItem; both lists were
            // cleared in setUp.
            in.setUrl("999");
            AppConfig.downloadInfos.add(in);
            AppConfig.downloadItems.add(new DownloadItem(0));
            AppConfig.downloadItems.get(i).setStatus(new int[] {1001, 1003, 1005, 1006}[i]);
            r[i] = ad.getView(i, null, DownloadListAdapter.listView);
        }
        assertEquals("Complate", text(r[0], R.id.id_text_status));
        assertEquals(View.GONE, r[1].findViewById(R.id.layout).getVisibility());
        assertEquals("failed", text(r[2], R.id.id_text_status));
        // Rendering a 1006 row rewrites its status to 1002 and attaches a new task, which is how
        // the row starts polling again.
        assertEquals(1002, AppConfig.downloadItems.get(3).getStatus());
        assertNotNull(AppConfig.downloadItems.get(3).getTask());
    }

    @Test
    public void extensionNameAndSizeRules() {
        // Rules: getFileExtension, normalizeString, formatSize
        assertEquals(".mp3", FileUtils.getFileExtension("x.mp3.mp4"));
        assertEquals(".web", FileUtils.getFileExtension("clip.webm"));
        assertEquals("", FileUtils.getFileExtension("a.b"));
        assertEquals("", FileUtils.getFileExtension("clip"));
        // Surrounding spaces and the characters % & ! ? = @ are removed, while the slash stays.
        assertEquals("a/b.mp4", FileUtils.normalizeString(" a%&!?=@/b.mp4 "));
        assertEquals("0", DownloadListAdapter.formatSize(0));
        // 1536 / 1024 = 1.5 KB; 1048576 is exactly 1024 KB, shown as 1 MB with no decimal.
        assertEquals("1.5 KB", DownloadListAdapter.formatSize(1536));
        assertEquals("1 MB", DownloadListAdapter.formatSize(1048576));
    }
}
