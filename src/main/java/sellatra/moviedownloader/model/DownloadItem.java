/*
 * Holds one row of the downloads list: its title, status code, progress, query time and the
 * AsyncTask that polls it, all read and written through plain accessors that do no checks.
 */
package sellatra.moviedownloader.model;

import android.os.AsyncTask;

/**
 * Type is set only by the constructor. Progress and the query time start at 0, and the task stays null
 * until setTask.
 */
public class DownloadItem {
    private long queryTime = 0;
    /**
     * Null until setTask runs, so getTask can return null for a row that has never been polled.
     */
    private AsyncTask<Object, String, Integer> task = null;
    private int progress = 0;
    /**
     * The row's state code, 1000 to 1006, as DownloadListAdapter sets it.
     */
    private int status;
    private String title;
    private String url;
    private int type;
    private DownloadInfo info;

    public DownloadItem(int type) {
        this.type = type;

    }

    public AsyncTask<Object, String, Integer> getTask() {
        return this.task;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setQueryTime(long queryTime) {
        this.queryTime = queryTime;
    }

    public void setTask(AsyncTask<Object, String, Integer> asyncTask) {
        this.task = asyncTask;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setInfo(DownloadInfo info) {
        this.info = info;
    }

    public int getProgress() {
        return this.progress;
    }

    public long getQueryTime() {
        return this.queryTime;
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Accepts any int; nothing here holds the value within 1000 to 1006.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
