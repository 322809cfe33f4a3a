package sellatra.moviedownloader.model;

import android.os.AsyncTask;

/**
 * Type is set only by the constructor. Progress and downloaded start at 0, and the task stays null
 * until setTask.
 */
public class DownloadItem {
    private long downloaded = 0;
    private AsyncTask<Object, String, Integer> task = null;
    private int progress = 0;
    /**
     * Kept as int while the downloaded byte count is a long.
     */
    private int size;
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

    public void setProgress(int i) {
        this.progress = i;
    }

    public void setDownloaded(long j) {
        this.downloaded = j;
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

    public long getDownloaded() {
        return this.downloaded;
    }

    public int getSize() {
        return this.size;
    }

    public void setSize(int i) {
        this.size = i;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String str) {
        this.title = str;
    }
}
