/*
 * Reads the running downloads from DownloadManager once, at each view creation, and turns every
 * cursor row into a DownloadInfo whose url field holds the download id. The adapter is given its
 * ListView and activity before it receives the list. A banner ad is requested only when a network
 * is available.
 */
package sellatra.moviedownloader.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

import sellatra.moviedownloader.AppConfig;
import sellatra.moviedownloader.R;
import sellatra.moviedownloader.adapter.DownloadListAdapter;
import sellatra.moviedownloader.model.DownloadInfo;

/**
 * Lists the downloads that DownloadManager reports as running, through DownloadListAdapter, and
 * publishes them in AppConfig.downloadInfos.
 */
public class DownloadListFragment extends Fragment  {
    private DownloadListAdapter adapter;
    private ListView listView;
    private ArrayList<DownloadInfo> downloadInfos;

    //entry for Ad mob
    private AdView adView;

    private void loadAd() {
        // When offline, the banner is hidden and no ad request is made.
        if (isNetworkAvailable()) {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
    }
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null and so false; a network that is still connecting counts as
        // available.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    //Ad mob ends here


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_list, container, false);
        listView = (ListView) view.findViewById(R.id.id_list_download);


        //add ADS
        adView = (AdView) view.findViewById(R.id.adView);
        loadAd();

        DownloadManager.Query query = new DownloadManager.Query();
        // Only running downloads are listed; pending, paused, finished and failed ones are left
        // out.
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING);

        downloadInfos = new ArrayList<>();

        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(query);

        while (cursor.moveToNext()) {
            long bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

            long percent = 100L * bytesDownloaded / bytesTotal;

            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.setName(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)));
            // The download id goes into the url field as a decimal string, e.g. id 42 becomes
            // "42".
            downloadInfo.setUrl(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))+"");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                File file;
                String path = "";
                String str = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                // A null local URI leaves the path empty.
                if (str != null) {
                    file = new File(Uri.parse(str).getPath());

                    path = file.getAbsolutePath();
                }

                downloadInfo.setPath(path);


            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                downloadInfo.setPath(Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
            }


            downloadInfos.add(downloadInfo);
        }
        // The cursor is closed once every row has been read.
        cursor.close();

        adapter = new DownloadListAdapter(getContext());
        listView.setAdapter(adapter);

        // The adapter's list view and activity are set before updateItems hands it the data.
        adapter.listView = listView;
        adapter.activity = getActivity();

        // The same list object is stored in the static field and given to the adapter.
        AppConfig.downloadInfos = downloadInfos;
        adapter.updateItems(AppConfig.downloadInfos);




        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
