/*
 * Lists downloads and drives the polling of each one against the system DownloadManager. On the
 * first bind of a position, getView creates a DownloadItem, deletes any file already at the target
 * path and starts a DownloadTask. Each task queries the DownloadManager once, publishes progress,
 * sleeps two seconds while the download runs, and returns a status code. onFinished stores that
 * code, and for 1006 it rebinds the list so that getView starts the next task. The status codes
 * are 1000 (started), 1001 (completed), 1002 (downloading), 1003 (cancelled), 1005 (failed) and
 * 1006 (poll again). The static activity and listView, the AppConfig lists and the downloadManager
 * field are shared by getView, the cancel dialog and every task.
 */
package sellatra.moviedownloader.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import sellatra.moviedownloader.AppConfig;
import sellatra.moviedownloader.R;
import sellatra.moviedownloader.model.DownloadInfo;
import sellatra.moviedownloader.model.DownloadItem;

/**
 * Rows come from AppConfig.downloadInfos, and each row's state is a DownloadItem in
 * AppConfig.downloadItems at the same index. The static activity and listView must be set before the
 * first getView or task callback.
 */
public class DownloadListAdapter extends BaseAdapter implements View.OnClickListener {

    public static Activity activity;
    /**
     * Callbacks turn an adapter position into a visible child by subtracting
     * getFirstVisiblePosition, and get null when that row is scrolled off screen.
     */
    public static ListView listView;
    /**
     * These fields are overwritten by every getView, so they point at the last row built. The task
     * callbacks therefore look up their row's views through listView instead.
     */
    TextView statusText, sizeText;
    ProgressBar progressBar;
    RelativeLayout layout;
    /**
     * Set in getView and read by the tasks and the cancel handler. Tasks are only launched from
     * getView, so it is always assigned before a task queries it.
     */
    private DownloadManager downloadManager;
    private ArrayList<DownloadInfo> downloads = new ArrayList<>();
    private LayoutInflater inflater;

    public DownloadListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * The index is floor(log base 1024 of size). For example, 1536 gives 1.058, so the index is 1
     * and the result is 1536/1024 = "1.5 KB". 5,000,000 gives index 2 and 4.768, shown as "4.8
     * MB". A size of 0 or less returns "0" with no suffix.
     */
    public static String formatSize(long size) {
        String suffixes[] = {"B", "KB", "MB", "GB", "TB"};
        String hrSize;
        if (size <= 0) {
            hrSize = "0";
        } else {
            int index = (int) (Math.log10(size) / Math.log10(1024));
            DecimalFormat dec = new DecimalFormat("#,##0.#");
            hrSize = dec.format(size / Math.pow(1024, index)) + " " + suffixes[index];
        }
        return hrSize;
    }

    /**
     * Returns downloadItems[id] when 0 <= id < size, otherwise null.
     */
    public static DownloadItem getDownloadItem(int id) {
        DownloadItem value;
        for (int i = 0; i < AppConfig.downloadItems.size(); i++) {
            value = AppConfig.downloadItems.get(i);
            if (i == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * downloads only decides getCount and getItem. getView indexes AppConfig.downloadInfos with
     * the same positions, so that list must be at least as long as the one passed here.
     */
    public void updateItems(ArrayList<DownloadInfo> list) {
        downloads.clear();
        for (int i = 0; i < list.size(); i++) {
            downloads.add(list.get(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return downloads.size();
    }

    @Override
    public Object getItem(int i) {
        return downloads.get(i);
    }

    @Override
    public long getItemId(int i) {
        // A position outside 0..getCount()-1 maps to id 0.
        return i < getCount() && i >= 0 ? i : 0;
    }

    @SuppressLint("WrongConstant")
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        // The row's data is read from AppConfig.downloadInfos, not from the list set by updateItems.
        final DownloadInfo download = AppConfig.downloadInfos.get(i);

        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        // A new row is inflated on every call and the recycled view is ignored, so every bind
        // starts from fresh child views. With a null parent, the root's layout params from
        // item_app are not applied.
        View rowView = inflater.inflate(R.layout.item_app, null);

        layout = (RelativeLayout) rowView.findViewById(R.id.layout);

        progressBar = (ProgressBar) rowView.findViewById(R.id.progress);
        TextView filename = (TextView) rowView.findViewById(R.id.id_text_filename);
        statusText = (TextView) rowView.findViewById(R.id.id_text_status);
        sizeText = (TextView) rowView.findViewById(R.id.id_text_size);

        // A null item means this position has never been bound, and it is handled after the
        // switch.
        DownloadItem item = getDownloadItem(i);
        if (item != null) {
            progressBar.setProgress(item.getProgress());
            // 1000 is set when polling starts and falls through this switch unchanged.
            switch (item.getStatus()) {
                case 1001: // completed
                    statusText.setText("Complate");
                    sizeText.setText("");
                    break;
                case 1003: // cancelled by the user
                    layout.setVisibility(View.GONE);
                    break;
                case 1002: // downloading
                    statusText.setText("downloading");
                    sizeText.setText(item.getTitle());
                    break;
                case 1006: // still in progress, poll again
                    // The getUrl value is what gets parsed as the numeric DownloadManager id
                    // inside the task.
                    String downloadId = download.getUrl();
                    // The status moves to 1002 before the task is launched, so a rebind before the
                    // task finishes lands in case 1002 and does not start a second task for this
                    // row.
                    item.setStatus(1002);
                    // From Honeycomb on, plain execute runs tasks one at a time, so the thread
                    // pool lets rows poll in parallel instead of queueing behind each other's
                    // two-second sleeps.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        item.setTask(new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                downloadId, i));
                    else
                        item.setTask(new DownloadTask().execute(downloadId, i));
                    break;
                case 1005: // failed
                    statusText.setText("failed");
                    sizeText.setText("");
                    break;
            }
        }

        filename.setText(download.getName());
        Button cancelButton = (Button) rowView.findViewById(R.id.btnCancel);
        // The tag carries the position, so the click handler reads the position from the clicked
        // button rather than from this bind.
        cancelButton.setTag(i);

        // First bind of this position: the item is appended, and lookups go by list index, so it
        // is found at i again only if downloadItems held exactly i entries beforehand.
        if (item == null) {
            item = new DownloadItem(i);
            item.setInfo(download);
            AppConfig.downloadItems.add(item);
            // The path and name are joined with no separator, so getPath must end with one. A
            // leftover file at that location is removed before polling begins.
            File f = new File(download.getPath() + download.getName());
            if (f.exists()){
                f.delete();
            }
            String downloadId = download.getUrl();
            item.setStatus(1000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                item.setTask(new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadId, i));
            else
                item.setTask(new DownloadTask().execute(downloadId, i));
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View arg0) {

                // This re-reads the DownloadInfo for the tagged position at click time.
                final DownloadInfo download = AppConfig.downloadInfos.get(Integer.parseInt(arg0.getTag().toString()));

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.confirm_label)
                        .setMessage(R.string.download_cancel)
                        .setPositiveButton(R.string.confirm_label, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                DownloadItem item = getDownloadItem(Integer.parseInt(arg0.getTag().toString()));

                                if (item.getTask() != null) {
                                    item.getTask().cancel(true);
                                    item.setTask(null);
                                }
                                // DownloadManager.remove cancels the download and deletes its
                                // file. A getUrl value that is not numeric throws
                                // NumberFormatException here.
                                downloadManager.remove(Long.parseLong(download.getUrl()));

                                View view = listView.getChildAt(Integer.parseInt(arg0.getTag().toString()) -
                                        listView.getFirstVisiblePosition());
                                // Status 1003 makes updateProgress ignore later progress for this
                                // row, and makes getView hide the row on any later bind. That
                                // covers the case where the row is off screen now and view is
                                // null.
                                item.setStatus(1003);
                                if (view != null) {
                                    RelativeLayout layout1 = (RelativeLayout) view.findViewById(R.id.layout);
                                    layout1.setVisibility(View.GONE);
                                }

                                dialog.dismiss();
                            }

                        })
                        .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        });
        return rowView;
    }

    /**
     * Rows use their own button listeners, and this adapter-level handler does nothing.
     */
    @Override
    public void onClick(View view) {
    }

    // Queries the DownloadManager once for a download and reports its state.
    class DownloadTask extends AsyncTask {
        String positionText;
        long downloadedBytes = 0, startBytes = 0;
        boolean running = true;

        /**
         * lastBytes is filled from the same query as the downloaded amount, in queryProgress.
         */
        long lastBytes = 0, totalBytes = 0, speed = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * args[0] is the DownloadManager id and args[1] is the row position. The return is 1005 on
         * failure, 1001 on success, and 1006 otherwise: running, any other status, or no matching
         * row. Any exception returns 1005, for example a null item, an id that does not parse, or
         * a total size of 0, which makes the integer division throw ArithmeticException.
         */
        protected Integer queryProgress(Object... args) {
            Integer result;
            try {
                positionText = args[1].toString();
                DownloadItem item = getDownloadItem(Integer.parseInt(positionText));
                // The query time is recorded before querying, and updateProgress measures elapsed
                // time from it.
                item.setQueryTime(new Date().getTime());

                long downloadId = Long.parseLong(args[0].toString());
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    @SuppressLint("WrongConstant") int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                    long downloaded = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long length = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    lastBytes = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    c.close();
                    switch (status) {
                        case DownloadManager.STATUS_RUNNING:
                            running = true;
                            // The multiplication is done in long before the cast, so large byte
                            // counts do not overflow. For example, 2,500,000 of 10,000,000 bytes
                            // gives 25.
                            int progress = (int) ((downloaded * 100) / length);
                            publishProgress(new String[]{"" + progress,
                                    Long.toString(downloaded),
                                    Long.toString(length)});
                            // The sleep runs on the background thread and paces polling. After it,
                            // the task returns 1006, onFinished rebinds, and getView starts the
                            // next query about two seconds after this one.
                            SystemClock.sleep(2000);
                            break;
                        case DownloadManager.STATUS_FAILED:
                            running = false;
                            return 1005;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            running = false;
                            return 1001;
                        default:
                            running = true;
                            // For pending or paused downloads, the total length is sent as both
                            // the downloaded and the total value, so the size text reads
                            // total/total.
                            publishProgress(new String[]{"" + (int) ((downloaded * 100) / length),
                                    Long.toString(length),
                                    Long.toString(length)});
                            break;
                    }
                } else {
                    c.close();
                }
                result = 1006;
            } catch (Exception ex) {
                ex.printStackTrace();
                result = 1005;
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return queryProgress(args);
        }


        @Override
        protected void onProgressUpdate(Object[] args) {
            // publishProgress received one String[] as its whole varargs array, so args is that
            // String[] instance and the cast succeeds.
            updateProgress((String[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            onFinished((Integer) result);
        }

        protected void updateProgress(String... args) {
            View view = listView.getChildAt(Integer.parseInt(positionText) - listView.getFirstVisiblePosition());
            DownloadItem item = getDownloadItem(Integer.parseInt(positionText));
            if (item.getStatus() != 1003) {
                downloadedBytes = Long.parseLong(args[1]);
                totalBytes = Long.parseLong(args[2]);
                // The math is long arithmetic, so the quotient is truncated before the ×1000. For
                // example, 3000 bytes over 2000 ms gives 1, then 1000 B/s. The Math.max keeps the
                // divisor at least 1 ms.
                double bytesPerSecond = (downloadedBytes - lastBytes) / (Math.max(1, new Date().getTime() - item.getQueryTime())) * 1000;
                item.setStatus(1002);
                item.setProgress(Integer.parseInt(args[0]));
                // The speed text is stored in the item through setUrl.
                item.setUrl(formatSize((long) bytesPerSecond) + "/s");
                speed = (long) bytesPerSecond;
                // The title holds "downloaded/total", which getView shows while the status is
                // 1002.
                item.setTitle(formatSize(downloadedBytes) + "/" + formatSize(totalBytes));
                if (view != null) {
                    ProgressBar mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
                    mProgressBar.setProgress(Integer.parseInt(args[0]));
                    TextView status = (TextView) view.findViewById(R.id.id_text_status);
                    status.setText("downloading");

                    TextView size = (TextView) view.findViewById(R.id.id_text_size);
                    size.setText(formatSize(downloadedBytes) + "/" + formatSize(totalBytes));
                }
            }
        }

        protected void onFinished(Integer result) {
            Log.v("ListAdapter", "onPostExecute");
            // When the row is off screen, view is null and only the status is stored; the row
            // picks up the status on its next bind.
            View view = listView.getChildAt(Integer.parseInt(positionText) - listView.getFirstVisiblePosition());
            DownloadItem item = getDownloadItem(Integer.parseInt(positionText));
            // Stores 1001, 1005 or 1006. For 1006 the status text is kept but the size text is
            // cleared, and the list is rebound so that the row polls again.
            item.setStatus(result);
            // notifyDataSetChanged rebinds only the visible rows, so an off-screen row's polling
            // waits until it is shown again.
            if (result == 1006) notifyDataSetChanged();
            if (view != null) {
                TextView status = (TextView) view.findViewById(R.id.id_text_status);
                switch (item.getStatus()) {
                    case 1001:
                        status.setText("Complate");
                        break;
                    case 1005:
                        status.setText("failed");
                        break;
                }
                TextView size = (TextView) view.findViewById(R.id.id_text_size);
                size.setText("");
            }
        }
    }

}
