/*
 * Screen that takes a video link from the intent's data or its shared text. It proposes a save
 * folder from the default preferences and a cleaned file name, then on the button press checks
 * whether that file exists, asks before overwriting, and starts the download. The system
 * DownloadManager does the work. If building or enqueueing the request throws, DownloadTask copies
 * the stream itself on a background thread and reports progress in a custom notification. onCreate
 * must set videoUrl and prefs and build the notification before initDownloadPaths fills
 * saveFolder, fileCount, fileName and fileExtension, which the click handler and both download
 * paths read. The activity finishes as soon as a download is started.
 */
package sellatra.moviedownloader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

public class VideoDownloaderBrowserActivity extends AppCompatActivity {

    /**
     * Static and refreshed in onCreate and onResume; startDownloadWithCountdown compares it to
     * pick the countdown path.
     */
    private static String packageName;
    private SharedPreferences prefs;
    private Uri videoUri = null;
    private Button startButton;
    private Notification progressNotification;
    private NotificationManager notificationManager;
    private int notificationId;
    private String outputPath = "";
    /**
     * Whole megabytes, truncated by integer division; an unknown length (-1) gives 0.
     */
    private int fileSizeMb;
    /**
     * Highest percent posted so far; startDownload resets it to 0 so the notification only moves
     * forward.
     */
    private int lastProgress;
    private String fileName = "";
    private String saveFolder;
    private String videoUrl;
    /**
     * Entry count of the save folder, used to build the fallback name "File_<count><ext>".
     */
    private int fileCount;
    private TextView saveFolderView;
    private EditText fileNameInput;
    private String fileExtension;


    /**
     * Builds the notification object and keeps the manager but posts nothing; updateProgress posts
     * it. Tapping it opens MainActivity, and the bar starts at 10 of 100.
     */
    @SuppressLint("WrongConstant")
    private void buildProgressNotification() {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        progressNotification = new Notification(R.mipmap.ic_launcher, getString(R.string.notificationTitle), System.currentTimeMillis());
        progressNotification.flags = progressNotification.flags | Notification.FLAG_AUTO_CANCEL;
        progressNotification.contentView = new RemoteViews(getPackageName(), R.layout.download_progress);
        progressNotification.contentIntent = contentIntent;
        progressNotification.contentView.setImageViewResource(R.id.status_icon, R.mipmap.ic_launcher);
        progressNotification.contentView.setTextViewText(R.id.status_text, "simulation in progress");
        progressNotification.contentView.setProgressBar(R.id.status_progress, 100, 10, false);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


    }

    private void initDownloadPaths() {
        // An empty link was set to null after the closing error dialog; there is nothing to name.
        if (videoUrl == null) {
            return;
        }
        // The folder comes from the default preferences key "downloadFolder". It defaults to "HD
        // Video Downloader" under the external storage root.
        saveFolder = prefs.getString("downloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/HD Video Downloader");
        fileCount = 0;

        // listFiles returns null when the path is not a readable directory, and .length then
        // throws. The path is tried with a trailing slash, without it, and with "//" collapsed; if
        // all three fail the count is 0.
        try {
            fileCount = new File(saveFolder + "/").listFiles().length;

        } catch (NullPointerException ex) {
            try {
                fileCount = new File(saveFolder).listFiles().length;

            } catch (NullPointerException ex2) {
                try {
                    saveFolder = saveFolder.replace("//", "/");
                    fileCount = new File(saveFolder + "/").listFiles().length;

                } catch (NullPointerException ex3) {
                    fileCount = 0;
                }

            }

        }

        Log.i("nFiles", "" + fileCount);
        try {
            fileName = videoUrl.substring(videoUrl.lastIndexOf("/"), videoUrl.length());

        } catch (StringIndexOutOfBoundsException ex) {
            showMessageDialog("Error!",
                    getString(R.string.noVideoLink), true);

        }

        // The extension is taken from the whole URL, not from the cut-out name.
        fileExtension = FileUtils.getFileExtension(videoUrl);
        buildFileName();
    }

    /**
     * Cleans fileName in place. Tracing "/clip.mp4?x=1" with ".mp4": the extension is already
     * present, and the length of 13 is within 40. Normalizing gives "/clip.mp4x1", and removing
     * slashes gives "clip.mp4x1". An empty extension always counts as contained. Names longer than
     * 40 characters are replaced before normalizing.
     */
    private void buildFileName() {
        if (!fileName.contains(fileExtension)) {
            fileName = fileName + fileExtension;
            Log.i("notContainsExt", fileName);
        }
        if (fileName.length() > 40) {
            Log.w("gestisciNomeFile", "nomeFile " + fileName);
            fileName = "File_" + fileCount + fileExtension;
        }
        fileName = FileUtils.normalizeString(fileName);
        fileName = fileName.replace("/", "");

    }

    /**
     * Any exception while building or enqueueing the request hands the same URL to DownloadTask.
     * In both cases the activity then finishes and the toast is shown.
     */
    @SuppressLint("WrongConstant")
    private void startDownload() {
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        lastProgress = 0;
        startButton.setEnabled(false);
        Uri uri = Uri.parse(videoUrl);
        try {
            outputPath = saveFolder + "/" + this.fileName;
            Log.i("Output", outputPath);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationUri(Uri.parse("file://" + outputPath));
            request.setMimeType(FileUtils.getMimeType("file://" + outputPath));
            downloadManager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("getExternalPath", Environment.getExternalStorageDirectory().getAbsolutePath());
            new DownloadTask().execute(new String[]{videoUrl});
        }


        finish();
        Toast.makeText(this, "Download started", Toast.LENGTH_LONG).show();
    }

    /**
     * The dialog cannot be dismissed except by its button. That button finishes the activity only
     * when close is true.
     */
    protected void showMessageDialog(String title, String message, final boolean close) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(title)
                .setCancelable(false)
                .setNeutralButton(getString(R.string.alertClose), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (close) {
                            finish();
                        }

                    }
                })
                .show();
    }

    /**
     * Yes starts the download at once, skipping the countdown. No only dismisses the dialog and
     * leaves the button enabled.
     */
    protected void confirmOverwrite() {
        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();

        alertDialog.setTitle(getString(R.string.exist));

        alertDialog.setMessage(getString(R.string.sure));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startButton.setEnabled(false);
                        dialog.cancel();
                        startDownload();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.show();
    }

    /**
     * The countdown runs only when packageName equals "android.support.v4". It lasts four seconds,
     * ticks each second with the whole seconds left shown on the button, and then downloads. Any
     * other package starts at once.
     */
    protected void startDownloadWithCountdown() {
        if (packageName.equals("android.support.v4")) {
            new CountDownTimer(4000, 1000) {

                @Override
                public void onFinish() {
                    startDownload();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    startButton.setText("Download will start in: " + millisUntilFinished / 1000);
                }
            }.start();

        } else {
            startDownload();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_downloader_browser);
        packageName = getPackageName();
        // The permission is requested without waiting for the answer; the result arrives in
        // onRequestPermissionsResult with code 1.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        Intent i = getIntent();
        videoUri = i.getData();
        saveFolderView = (TextView) findViewById(R.id.textSaveFolder);
        fileNameInput = (EditText) findViewById(R.id.editFileName);
        startButton = (Button) findViewById(R.id.startBtn);

        if (videoUri != null) {
            this.videoUrl = videoUri.toString();
        } else {
            try {
                // getStringExtra gives null when the extra is absent, so a missing link reaches
                // the null check below.
                this.videoUrl = i.getStringExtra(Intent.EXTRA_TEXT);
            } catch (NullPointerException ex) {
                Log.w("Error", "nullPointerException");
                showMessageDialog("Error!", getString(R.string.noVideoLink), true);
                videoUrl = null;
            }
        }

        try {
            // An empty or single-space link shows a dialog that closes the screen. videoUrl
            // becomes null so initDownloadPaths returns early.
            if (videoUrl.equals("") || videoUrl.equals(" ")) {

                showMessageDialog("Error!", getString(R.string.noVideoLink), true);
                videoUrl = null;
            }
        } catch (NullPointerException e) {
            // A null link ends the whole process.
            System.exit(0);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }


        // Must be set before initDownloadPaths, which reads the folder preference.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        buildProgressNotification();

        // onResume calls this again right after, so the name is rebuilt from the URL on first
        // launch and on every return.
        initDownloadPaths();


        saveFolderView.setText(saveFolder);
        fileNameInput.setText(fileName);
        startButton.setEnabled(true);
        fileNameInput.setEnabled(true);

        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An edited name is adopted and cleaned again. The cleaned name is used for the
                // check and the download, but the input box still shows the raw text.
                if (!fileName.equals(fileNameInput.getText().toString())) {
                    fileName = fileNameInput.getText().toString();
                    buildFileName();
                }

                File file = new File(saveFolder + "/" + fileName);
                Log.i("CheckFile", saveFolder + "/" + fileName);

                // An existing file asks before overwriting; a new file goes straight to the
                // countdown path.
                if (file.exists()) {
                    confirmOverwrite();
                } else {
                    startDownloadWithCountdown();
                }
            }
        });

    }

    @SuppressLint("WrongConstant")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only a denial has an effect, a toast; a grant does nothing here.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                return;
            }


        }

    }

    /**
     * Reloads prefs and recomputes the folder and name, so a changed download folder takes effect
     * when the screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        packageName = getPackageName();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        initDownloadPaths();


    }

    /**
     * Raw AsyncTask. The parameters are the URL, the progress values are percent strings, and the
     * result is the saved path or null.
     */
    class DownloadTask extends AsyncTask {

        /**
         * The URL is opened twice: once to read the content length, then again through openStream
         * for the data, which is written to saveFolder/fileName in 1 KB chunks. For example, with
         * a length of 5,242,880, fileSizeMb is 5, and after 2,621,440 bytes "50" is published.
         * Progress is published only when the length is known.
         */
        protected String downloadFile(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int contentLength = connection.getContentLength();
                fileSizeMb = contentLength / 1048576;

                Log.d("ANDRO_ASYNC", "Lenght of file: " + fileSizeMb);

                outputPath = saveFolder + "/" + fileName;
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(outputPath);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;

                    // publishing the progress....
                    if (contentLength > 0) {
                        // total is a long, so total * 100 cannot overflow int for large files
                        // before dividing.
                        publishProgress(new String[]{"" + (int) ((total * 100) / contentLength)});
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // Errors are logged and the task returns null; a finished download returns its path.
                e.printStackTrace();
                return null;
            } finally {
                // Closes what an error left open; closing a closed stream does nothing.
                try {
                    if (output != null) output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (input != null) input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return outputPath;
        }

        /**
         * Clears every notification this app has posted, the progress one included, then shows the
         * saved path, or the problem when the download failed (a null result).
         */
        @SuppressLint("WrongConstant")
        protected void showResult(String result) {
            try {

                notificationManager.cancelAll();
                if (result == null) throw new IOException("download failed");
                Toast.makeText(VideoDownloaderBrowserActivity.this, getText(R.string.downloadOk) + " " + outputPath, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {

                Toast.makeText(VideoDownloaderBrowserActivity.this, getText(R.string.downloadProblem), Toast.LENGTH_SHORT).show();

            }

        }

        /**
         * Posts only when the percent rises, so repeated values do not re-post the notification.
         * Each post reuses notificationId, so one notification is updated in place.
         */
        protected void updateProgress(String... progress) {

            if (Integer.parseInt(progress[0]) > lastProgress) {
                Log.d("ANDRO_ASYNC", progress[0]);

                lastProgress = Integer.parseInt(progress[0]);
                progressNotification.contentView.setTextViewText(R.id.status_text, getText(R.string.downloading) + " " + fileName + " - " +
                        fileSizeMb + " Mb - " + progress[0] + " %");
                progressNotification.contentView.setProgressBar(R.id.status_progress, 100, lastProgress, false);
                notificationManager.notify(notificationId, progressNotification);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadFile((String[]) objects);
        }

        @SuppressLint("WrongConstant")
        @Override
        protected void onPostExecute(Object o) {
            showResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Random multiple of 10 from 0 to 9990, fixed for the whole task.
            notificationId = new Random().nextInt(1000) * 10;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((String[]) values);
        }
    }


}
