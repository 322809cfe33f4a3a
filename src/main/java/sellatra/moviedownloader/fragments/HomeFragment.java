/*
 * Builds the home screen. One button replaces the container with a BrowserFragment and another
 * opens PreferencesActivity, each followed by an interstitial ad if one is loaded. The
 * interstitial is created and first requested in onCreateView, and its listener asks for the next
 * one. Free and total space of the data partition and of an SD card or external storage are
 * computed in hundredths of a binary gigabyte and shown as "x.yy Gb (p%)" next to a used-space
 * progress bar, with the configured download folder below.
 */
package sellatra.moviedownloader.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import sellatra.moviedownloader.FileUtils;
import sellatra.moviedownloader.PreferencesActivity;
import sellatra.moviedownloader.R;
import sellatra.moviedownloader.StorageUtils;

public class HomeFragment extends Fragment {
    /**
     * Used only when no "externalSdCard" volume is found but an SD card is reported present.
     */
    private File externalDir;
    /**
     * Read from the "downloadFolder" preference in onCreateView and only displayed.
     */
    private String downloadFolder;

    private SharedPreferences prefs;

    //entry for Ad mob
    private AdView adView;
    /**
     * Null until onCreateView creates it, which showInterstitial checks before use.
     */
    private InterstitialAd interstitialAd;
    //Ad mob ends here


    public static double getInternalFreeGb() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Both factors are cast to double before multiplying, so large partitions cannot overflow
        // int: 3,000,000 blocks of 4,096 bytes is 12,288,000,000 bytes.
        double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
        // In hundredths of a binary gigabyte (1,073,741,824 bytes).
        return sdAvailSize / 1.073741824E07;
    }

    /**
     * Same unit as getInternalFreeGb, so the two can be divided directly for a percentage.
     */
    public static double getInternalTotalGb() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        double sdTotalSize = (double)stat.getBlockCount()
                * (double)stat.getBlockSize();
        return sdTotalSize / 1.073741824E07;
    }






    // Google ADS code after this
    private void showInterstitial() {
        // Show the ad if it's ready.
        if (interstitialAd != null && interstitialAd.a()) {
            interstitialAd.b();
        }
    }

    private void loadBannerAd() {
        if (isNetworkAvailable()) {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    public InterstitialAd createInterstitial() {
        // Needs an attached activity; the ad unit id comes from a string resource.
        InterstitialAd interstitial = new InterstitialAd(getActivity());
        interstitial.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void a() {
            }

            @Override
            public void b() {
            }

            @Override
            public void c() {
                loadInterstitial(); // request the next interstitial
            }
        });
        return interstitial;
    }

    // Requests a new interstitial ad.
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // interstitialAd must already be assigned; onCreateView creates it just before the first
        // call.
        interstitialAd.loadAd(adRequest);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    //Ad mob ends here

    @SuppressLint("WrongConstant")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Create the InterstitialAd and set the adUnitId.
        interstitialAd = createInterstitial();
        loadInterstitial();

        //add ADS
        adView = (AdView) rootView.findViewById(R.id.adView);
        loadBannerAd();

        rootView.findViewById(R.id.fab_browser).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The browser replaces whatever is in R.id.container under the tag "BROWSER", and
                // the interstitial is shown right after the commit.
                FragmentTransaction transaction = HomeFragment.this.getFragmentManager().beginTransaction();
                transaction.replace(R.id.container, new BrowserFragment(), "BROWSER");
                transaction.commit();
                showInterstitial();
            }
        });
        rootView.findViewById(R.id.fab_settings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(HomeFragment.this.getActivity(), PreferencesActivity.class));
                showInterstitial();
            }

        });

        TextView folder = (TextView) rootView.findViewById(R.id.folder);
        TextView textFreeInternalSpace = (TextView) rootView.findViewById(R.id.textFreeInternalSpace);
        TextView internalSpace = (TextView) rootView.findViewById(R.id.internalSpace);
        ProgressBar progressBarInternalSpace = (ProgressBar) rootView.findViewById(R.id.progressInternalSpace);

        TextView textFreeExternalSpace = (TextView) rootView.findViewById(R.id.textFreeExternalSpace);
        TextView externalSpace = (TextView) rootView.findViewById(R.id.externalSpace);
        ProgressBar progressBarExternalSpace = (ProgressBar) rootView.findViewById(R.id.progressExternalSpace);

        // Volumes are looked up by the keys "sdCard" and "externalSdCard"; a missing key gives
        // null.
        Map<String, File> externalLocations = StorageUtils.getStorageVolumes();
        File internalDir = externalLocations.get("sdCard");
        File externalSdCard = externalLocations.get("externalSdCard");

        boolean isSDPresent = StorageUtils.isExternalSdCardPresent();
        ArrayList<File> volumes = null;
        String extSdPath = "";

        // Any failure while listing volumes is only logged. volumes then stays null and the fallback
        // directory is used below.
        try {
            // getExternalFilesDirs exists from API 19, so older versions skip this block and keep
            // volumes null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                volumes = FileUtils.listStorageVolumes();

                File[] externalFilesDirs = getActivity().getExternalFilesDirs(null);

                for (File file : externalFilesDirs) {
                    // Each pass overwrites extSdPath, so the last directory wins, cut before
                    // "/Android", e.g. "/storage/sdcard1/Android/data/pkg/files" gives
                    // "/storage/sdcard1".
                    extSdPath = file.getPath().split( "/Android")[0];

                }
            }
        }
        catch (Exception e) {
            Log.e("SD ", "SD NOT FOUND");
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to "HD Video Downloader" under the primary external storage when unset.
        downloadFolder = prefs.getString("downloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/HD Video Downloader");

        // For 5 GiB free of 20 GiB, free is 500.0 and total 2000.0. (int) 500 / 100.0 gives "5.0"
        // and 500 * 100 / 2000 gives 25, so the text is "5.0 Gb  (25%)".
        String freeInternalSpace = (int) getInternalFreeGb() / 100.0 + " Gb  (" + (int) (getInternalFreeGb() * 100 / getInternalTotalGb()) + "%)";
        internalSpace.setText(freeInternalSpace);
        // The bar uses the same hundredths: in that example, max 2000 and progress 1500 for 15 GiB
        // used.
        progressBarInternalSpace.setMax((int) getInternalTotalGb());
        progressBarInternalSpace.setProgress((int)(getInternalTotalGb()-getInternalFreeGb()));
        // A volume under "externalSdCard" takes precedence; otherwise the SD-present check
        // decides, and if neither holds, the external views keep their layout visibility.
        if (externalSdCard != null) {
            textFreeExternalSpace.setVisibility(View.VISIBLE);
            externalSpace.setVisibility(View.VISIBLE);
            progressBarExternalSpace.setVisibility(View.VISIBLE);
            // In hundredths of a binary gigabyte.
            double externalFree = externalSdCard.getFreeSpace() / 1.073741824E07;
            double total = externalSdCard.getTotalSpace() / 1.073741824E07;

            progressBarExternalSpace.setMax((int) total);
            progressBarExternalSpace.setProgress((int)(total-externalFree));
            String freeExternalSpace = (int) externalFree / 100.0 + " Gb (" + (int) (externalFree * 100 / total) + "%)";
            externalSpace.setText(freeExternalSpace);
        } else if (isSDPresent) {
            textFreeExternalSpace.setVisibility(View.VISIBLE);
            externalSpace.setVisibility(View.VISIBLE);
            progressBarExternalSpace.setVisibility(View.VISIBLE);
            // With at least two volumes listed, the path taken from the app's external files dirs
            // is used; otherwise the primary external storage is used.
            if (volumes != null && volumes.size() >= 2) {
                externalDir = new File(extSdPath);
            } else {
                externalDir = new File((Environment.getExternalStorageDirectory().getAbsolutePath()));
            }
            double externalFree = externalDir.getFreeSpace() / 1.073741824E07;
            double total = externalDir.getTotalSpace() / 1.073741824E07;

            progressBarExternalSpace.setMax((int) total);
            progressBarExternalSpace.setProgress((int)(total-externalFree));

            // Zero free and zero total shows a message instead of the numbers.
            if (total == 0.00 && externalFree == 0.00) {
                externalSpace.setText("No SD Card available");
            } else {
                String freeExternalSpace = (int) externalFree / 100.0 + " Gb (" + (int) (externalFree * 100 / total) + "%)";
                externalSpace.setText(freeExternalSpace);
            }
        }
        folder.setText(this.downloadFolder);

        return rootView;
    }
}
