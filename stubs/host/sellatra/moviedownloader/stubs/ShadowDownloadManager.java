// Stands in for Android's download service behind android.app.DownloadManager: enqueue really downloads
// the request's http(s) URI into its destination file on a background thread, query reports the real
// progress (id and status filters honoured), remove stops a download and deletes its file.
package sellatra.moviedownloader.stubs;

import static android.app.DownloadManager.*;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.LongStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class ShadowDownloadManager {
    private static final AtomicLong NEXT_ID = new AtomicLong();
    private static final Map<Long, Download> DOWNLOADS = new ConcurrentSkipListMap<>();

    static class Download extends Thread {
        final long id = NEXT_ID.incrementAndGet();
        final String uri, title, localUri;
        final File file;
        volatile int status = STATUS_PENDING, reason;
        volatile long total = -1, soFar;
        volatile boolean removed;

        Download(String uri, File file, CharSequence title) {
            this.uri = uri;
            this.file = file;
            this.title = title != null ? title.toString() : file.getName();
            localUri = Uri.fromFile(file).toString();
            setDaemon(true);
        }

        /**
         * Makes a single attempt, and any failure ends in STATUS_FAILED, whereas Android pauses
         * and retries transient failures; allowed network types and request headers are ignored.
         */
        @Override
        public void run() {
            int error = ERROR_HTTP_DATA_ERROR;
            try {
                URLConnection c = new URL(uri).openConnection();
                c.setConnectTimeout(30000);
                c.setReadTimeout(60000);
                if (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() >= 400) {
                    error = ((HttpURLConnection) c).getResponseCode();
                    throw new IOException("HTTP " + error);
                }
                total = c.getContentLengthLong();
                status = STATUS_RUNNING;
                error = ERROR_FILE_ERROR;
                try (OutputStream out = new FileOutputStream(file); InputStream in = c.getInputStream()) {
                    error = ERROR_HTTP_DATA_ERROR;
                    byte[] buf = new byte[8192];
                    for (int n; !removed && (n = in.read(buf)) != -1; soFar += n) out.write(buf, 0, n);
                }
                status = STATUS_SUCCESSFUL;
            } catch (Exception e) {
                reason = error;
                status = STATUS_FAILED;
            }
            if (removed) file.delete();
        }
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        // The Request constructor already rejects non-http(s) URIs with IllegalArgumentException.
        Uri uri = ReflectionHelpers.getField(request, "mUri");
        Uri dest = ReflectionHelpers.getField(request, "mDestinationUri");
        // Without a destination the file goes to java.io.tmpdir, whereas Android keeps such
        // downloads in its own download cache.
        File file = dest != null ? new File(dest.getPath())
                : new File(System.getProperty("java.io.tmpdir"), "download-" + uri.getLastPathSegment());
        Download d = new Download(uri.toString(), file, ReflectionHelpers.getField(request, "mTitle"));
        DOWNLOADS.put(d.id, d);
        d.start();
        return d.id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
        // Only these seven columns exist, so any other DownloadManager column gives index -1, and
        // rows come in id order rather than Android's default of newest modification first.
        MatrixCursor c = new MatrixCursor(new String[] {COLUMN_ID, COLUMN_TITLE, COLUMN_STATUS, COLUMN_REASON,
                COLUMN_TOTAL_SIZE_BYTES, COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_LOCAL_URI});
        for (Download d : DOWNLOADS.values()) {
            int status = d.status; // read first: a finished status guarantees final byte counts
            if ((ids == null || LongStream.of(ids).anyMatch(i -> i == d.id)) && (statuses == null || (statuses & status) != 0))
                c.addRow(new Object[] {d.id, d.title, status, d.reason, d.total, d.soFar, d.localUri});
        }
        return c;
    }

    @Implementation
    protected int remove(long... ids) {
        int count = 0;
        for (long id : ids) {
            Download d = DOWNLOADS.remove(id);
            if (d == null) continue;
            d.removed = true;
            d.interrupt();
            d.file.delete();
            count++;
        }
        return count;
    }
}
