/*
 * Lists the files in the download folder as a two-column grid of videos, shows a banner ad only
 * while a network is connected, and may schedule a prompt asking the user to rate the app.
 * onCreateView drives everything: it loads the ad, scans the folder into VideoItem objects for
 * VideoListAdapter, then calls checkRatePrompt. The prompt's state lives in the stored
 * "dialog_count" and "isRated" values, mirrored in the static dialogCount. checkRatePrompt reads
 * and advances the count, and the dialog's buttons rewrite it.
 */
package sellatra.moviedownloader.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import sellatra.moviedownloader.AppConfig;
import sellatra.moviedownloader.R;
import sellatra.moviedownloader.adapter.VideoListAdapter;
import sellatra.moviedownloader.model.VideoItem;

public class VideoListFragment extends Fragment {
    private RecyclerView recyclerView;
    private VideoListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList<VideoItem> videos;
    private String tag = "Video_list";
    private AdView adView;
    private DecimalFormat sizeFormat;
    /**
     * Static, so it is shared by every instance of this fragment. checkRatePrompt reloads it from
     * storage, and the rate button increments it again.
     */
    static int dialogCount;

    /**
     * Uses GONE when offline so the hidden banner takes no layout space.
     */
    private void loadAd() {
        if (isOnline()) {


            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

        } else {
            adView.setVisibility(View.GONE);

        }
    }

    /**
     * At count 1, schedules the dialog after 3000 ms. While "isRated" is true, every call also
     * advances the count (1 to 2 up to 5, then 6 wraps to 1), so the prompt is scheduled on one
     * call in five. While "isRated" is false the count is not changed here, so after "remind
     * later" or "no thanks" saves 1, the prompt is scheduled every time the view is created.
     */
    private void checkRatePrompt() {

        dialogCount = AppConfig.loadInt(getActivity(), "dialog_count");
        Log.d(tag, "onCreate: pref" + dialogCount);
        if (dialogCount == 1 && !getActivity().isFinishing()) {
            Log.d(tag, "onCreate: pref");
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    // Checked again because the screen can be left, or the activity start
                    // finishing, during the 3000 ms delay.
                    if (isAdded() && !getActivity().isFinishing())
                        showRateDialog();
                }
            }, 3000);

        }
        // While rated, the counter wraps from 5 back to 1
        if (AppConfig.loadBoolean(getActivity(), "isRated")) {
            dialogCount++;
            if (dialogCount == 6)
                dialogCount = 1;
            AppConfig.saveInt(getActivity(), "dialog_count", dialogCount);
        }

    }

    /**
     * Returns false when there is no active network, which shows up as a null NetworkInfo.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * The dialog fills the screen and cannot be cancelled with back, so it closes only through one
     * of its three buttons. The 1.0 factors keep the window at the full display size in pixels.
     */
    public void showRateDialog() {
        // custom dialog
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = (int) (displaymetrics.heightPixels * 1.0);
        int width = (int) (displaymetrics.widthPixels * 1.0);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(R.color.primarytrans);
        dialog.getWindow().setLayout(width, height);
        dialog.setContentView(R.layout.rate_dialog);


        TextView rate = (TextView) dialog.findViewById(R.id.rate);
        TextView remindLater = (TextView) dialog.findViewById(R.id.remindlater);
        TextView noThanks = (TextView) dialog.findViewById(R.id.nothanks);


        ImageView img = (ImageView) dialog.findViewById(R.id.img);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.blink);
        img.setAnimation(anim);

        // Setting "isRated" to true starts the five-step cycle in checkRatePrompt.
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStore();

                dialogCount++;
                AppConfig.saveInt(getActivity(), "dialog_count", dialogCount);
                AppConfig.saveBoolean(getActivity(), "isRated", true);
                dialog.dismiss();
            }
        });
        // Also clears AppConfig.adsEnabled, which blocks the show call at the end of this method
        // for as long as the flag stays false.
        remindLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.adsEnabled = false;
                AppConfig.saveBoolean(getActivity(), "isRated", false);
                AppConfig.saveInt(getActivity(), "dialog_count", 1);
                dialog.cancel();
            }
        });
        noThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.saveBoolean(getActivity(), "isRated", false);
                AppConfig.saveInt(getActivity(), "dialog_count", 1);
                dialog.cancel();
            }
        });
        // The dialog and its listeners are built either way; this flag only decides whether it
        // appears.
        if (AppConfig.adsEnabled) {
            dialog.show();
        }
    }

    /**
     * Opens AppConfig.playStoreUrl with ACTION_VIEW in a new, cleared task. If no installed app
     * can handle the link, a toast is shown instead of letting the exception end the activity.
     */
    public void openPlayStore() {
        Uri uri = Uri.parse(AppConfig.playStoreUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "You don't have Google Play installed", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        adView = (AdView) view.findViewById(R.id.adView);
        loadAd();

        // The list is rebuilt from disk every time the view is created.
        videos = new ArrayList<VideoItem>();
        // The folder comes from the "downloadFolder" preference, defaulting to VideoDownloader
        // under external storage.
        File rootDir = new File(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("downloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoDownloader"));
        File[] videoFiles = rootDir.listFiles();
        sizeFormat = new DecimalFormat("#0.00");
        // listFiles returns null when the folder is missing or unreadable; the list then stays
        // empty.
        if (videoFiles != null) {
            for (File vFile : videoFiles) {
                // Skips subfolders and any name containing ".fvh" anywhere, not just as an
                // extension.
                if (!vFile.isDirectory() && !vFile.getName().contains(".fvh")) {
                    // Divides by 1024 * 1024. For example, 5242880 bytes gives 5.0, which the
                    // "#0.00" format turns into "5.00 MB", and 524288 bytes gives "0.50 MB".
                    double sizeMb = vFile.length() / 1048576.0;

                    VideoItem item = new VideoItem();

                    item.setName(vFile.getName());
                    item.setSize(sizeFormat.format(sizeMb) + " MB");
                    item.setPath(vFile.getPath());

                    videos.add(item);
                }
            }
        }

        adapter = new VideoListAdapter(getActivity(), videos);
        recyclerView = (RecyclerView) view.findViewById(R.id.video_list);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);

        // Runs after the grid is set up, so the prompt is scheduled only once the list is in
        // place.
        checkRatePrompt();

        return view;
    }


}
