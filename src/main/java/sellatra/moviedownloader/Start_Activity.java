/*
 * Runs the start screen: it shows an ad area, a horizontal list of other apps read from a cached
 * or freshly fetched JSON response, a delayed rating prompt, and a start button that opens
 * HomeActivity. onCreate wires these up in a fixed order: ads first, then the views, then the
 * app-list check, then the rating check. The app list goes from checkSplashTime to either
 * loadSplashJson (cached text in SharedPrefs) or fetchSplashData, which stores the response and
 * re-enters checkSplashTime. The interstitial flow shares waitingForAd, handler and checkAdTask
 * between the start button, onResume and the interstitial's dismiss callback.
 */
package sellatra.moviedownloader;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sellatra.moviedownloader.adapter.AppListAdapter;
import sellatra.moviedownloader.prefs.ApiClient;
import sellatra.moviedownloader.prefs.SharedPrefs;

public class Start_Activity extends AppCompatActivity {
    /**
     * Static, so the lists outlive this activity and are shared with anything reading
     * Start_Activity directly; imageUrls, appNames and appLinks are kept index-aligned, one entry
     * per app in the response.
     */
    public static ArrayList<String> imageUrls = new ArrayList<>();
    public static ArrayList<String> appNames = new ArrayList<>();
    public static ArrayList<String> appLinks = new ArrayList<>();
    /**
     * Only cleared in onCreate here; nothing in this class adds to it.
     */
    public static ArrayList<String> loadedItems = new ArrayList<>();
    /**
     * Rating-prompt counter mirrored in prefs under "dialog_count"; the prompt is scheduled only
     * when it equals 1.
     */
    static int dialogCount;
    ImageView startButton;
    LinearLayout bannerLayout;
    private NativeAd nativeAd;
    private InterstitialAd adMobInterstitial;
    private com.facebook.ads.InterstitialAd fbInterstitial;
    private LinearLayout nativeAdContainer, nativeAdView;
    private SharedPrefs prefStore;
    /**
     * Whole hours since the last stored fetch time, truncated by integer division; it is forced to
     * 0 when the stored time cannot be parsed.
     */
    private int hoursSinceSplash;
    private long elapsedMillis = 0;
    private boolean dataLoaded = false;
    /**
     * Set once a fetch succeeds, so that an empty "data" array in the fresh response does not
     * start another fetch.
     */
    private boolean splashFetched = false;
    private String logTag = "Start";
    public RecyclerView moreAppsList;
    /**
     * True from a start-button tap until an interstitial is dismissed; checkAdTask shows nothing
     * while it is false.
     */
    boolean waitingForAd = false;
    /**
     * Created during construction on the main thread, so posted tasks run on the main looper and
     * can touch views.
     */
    Handler handler = new Handler();
    Runnable checkAdTask = new Runnable() {
        @Override
        public void run() {
            if (waitingForAd) {
                showFbInterstitial();
            }
        }

    };

    private void initViews() {
        moreAppsList = (RecyclerView) findViewById(R.id.grid_More_Apps);
        // One row laid out horizontally, so the app icons scroll sideways.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        moreAppsList.setLayoutManager(layoutManager);
        bannerLayout = (LinearLayout) findViewById(R.id.banner_layout);
        // While online the offline banner is hidden with GONE; since this runs after
        // setupNativeAd, it replaces the INVISIBLE set there.
        if (isOnline()) {
            bannerLayout.setVisibility(View.GONE);
        } else {
            bannerLayout.setVisibility(View.VISIBLE);
        }
        startButton = (ImageView) findViewById(R.id.start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before posting the check so that checkAdTask, running 4000 ms later, is
                // allowed to show the interstitial over HomeActivity.
                waitingForAd = true;
                startActivity(new Intent(Start_Activity.this, HomeActivity.class));
                handler.postDelayed(checkAdTask, 4000);
            }
        });
    }

    /**
     * Decides whether the cached response is fresh enough: under 6 hours it is used as is,
     * otherwise a new one is fetched when online.
     */
    private void checkSplashTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String currentDateandTime = simpleDateFormat.format(calendar.getTime());
        String lastTimeGetApp = prefStore.getString("time_of_get_app_splash");
        try {
            Date d1 = simpleDateFormat.parse(currentDateandTime);
            // If the key was never saved or holds text not in this pattern, parse throws and the
            // catch treats it as 0 hours, so the cached path is taken; loadSplashJson then fetches
            // if the cache is empty.
            Date d2 = simpleDateFormat.parse(lastTimeGetApp);
            // Get msec from each, and subtract.
            elapsedMillis = d1.getTime() - d2.getTime();
            // Example: 7,200,000 ms gives 2 hours and uses the cache; 21,599,999 ms truncates to 5
            // and still uses it; 25,200,000 ms gives 7 and fetches if online.
            hoursSinceSplash = (int) (elapsedMillis / (1000 * 60 * 60));
        } catch (Exception e) {
            e.printStackTrace();
            hoursSinceSplash = 0;
        }
        // A negative value, when the stored time is later than the device clock, fails the first
        // test and goes to the fetch branch.
        if (hoursSinceSplash >= 0 && hoursSinceSplash < 6) {
            loadSplashJson();
        } else {
            if (isOnline()) {
                fetchSplashData();
            } else {
                loadSplashJson();
            }
        }
    }

    private void loadSplashJson() {
        // Reads the raw response saved by fetchSplashData; an empty or missing value leads to a
        // fetch instead.
        final String jsonResponse = prefStore.getString("splash1_json");
        if (!TextUtils.isEmpty(jsonResponse)) {
            JSONObject jObject = null;
            try {
                jObject = new JSONObject(jsonResponse);
                // optString returns "" for a missing key, so the null test always passes and the
                // isEmpty test decides whether AppConfig is overwritten.
                if (jObject.optString("ac_link") != null && !TextUtils.isEmpty(jObject.optString("ac_link"))) {
                    AppConfig.developerUrl = jObject.optString("ac_link");
                }
                if (jObject.optString("privacy_link") != null && !TextUtils.isEmpty(jObject.optString("privacy_link"))) {
                    AppConfig.blogUrl = jObject.optString("privacy_link");
                }
                // getJSONArray throws when "data" is missing or not an array; the catch only
                // prints it, leaving the lists and adapter unchanged.
                JSONArray dataArray = jObject.getJSONArray("data");
                if (dataArray.length() != 0) {
                    dataLoaded = true;
                    // Cleared only once a non-empty array is known, so a bad or empty response
                    // keeps the previous entries.
                    imageUrls.clear();
                    appNames.clear();
                    appLinks.clear();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);
                        // getString throws on a missing key, ending the loop with the lists partly
                        // refilled and no adapter set.
                        String appName = object.getString("application_name");
                        String appLink = object.getString("application_link");
                        String iconName = object.getString("icon");
                        System.out.println("photo_name -" + appName);
                        System.out.println("photo_link -" + appLink);
                        System.out.println("photo_icon -" + iconName);
                        Log.e(" data ", "photo_name -" + appName);
                        Log.e(" data ", "photo_link -" + appLink);
                        Log.e(" data ", "photo_icon -" + iconName);
                        // The icon field holds only a file name; the full image URL is built from
                        // this fixed prefix.
                        imageUrls.add("http://cdn.example/images/" + iconName);
                        appNames.add(appName);
                        appLinks.add(appLink);
                    }
                    final AppListAdapter appListAdapter;
                    appListAdapter = new AppListAdapter(this, appLinks, imageUrls, appNames);

                    // Posts the adapter swap to the main thread whatever thread reached this
                    // method, since it is also called from the fetch callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moreAppsList.setAdapter(appListAdapter);

                        }
                    });
                } else {
                    // Without this guard an empty list in a fresh response would fetch, store,
                    // re-check and fetch again without end.
                    if (!splashFetched) {
                        fetchSplashData();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            fetchSplashData();
        }
    }

    private void fetchSplashData() {
        // Runs ApiClient.request on a new worker thread; the callbacks below may therefore run off
        // the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {


                ApiClient.request("", "spalsh_17/" + AppConfig.defaultLimit, false, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(int statusCode, String responseStr) {
                        splashFetched = true;
                        System.out.println("Response-" + responseStr);
                        System.out.println("Code-" + statusCode);
                        // The response is saved before the time stamp and before re-checking, so
                        // the checkSplashTime call finds under 6 hours and reads this text through
                        // loadSplashJson.
                        prefStore.putString("splash1_json", responseStr);
                        saveSplashTime();
                        checkSplashTime();
                    }

                    // On failure nothing is stored and no retry is made; the list stays as it was.
                    @Override
                    public void onFailure(int statusCode, String responseStr) {

                    }
                });

            }
        }).start();
    }

    private void setupNativeAd() {
        bannerLayout = (LinearLayout) findViewById(R.id.banner_layout);
        nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        // Online: the banner is hidden and the native ad container shown before the ad loads;
        // offline: the reverse, and no ad is requested.
        if (isOnline())

        {
            bannerLayout.setVisibility(View.INVISIBLE);
            nativeAdContainer.setVisibility(View.VISIBLE);
            nativeAd = new NativeAd(this, getString(R.string.native_fb));
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded(Ad ad) {
                    LayoutInflater inflater = LayoutInflater.from(Start_Activity.this);

                    // Inflated with attachToRoot false and then added, so each load adds one more
                    // ad_unit child to the container.
                    nativeAdView = (LinearLayout) inflater.inflate(R.layout.ad_unit, nativeAdContainer, false);
                    nativeAdContainer.addView(nativeAdView);
                    ImageView nativeAdIcon = (ImageView) nativeAdView.findViewById(R.id.native_ad_icon);
                    TextView nativeAdTitle = (TextView) nativeAdView.findViewById(R.id.native_ad_title);
                    MediaView nativeAdMedia = (MediaView) nativeAdView.findViewById(R.id.native_ad_media);
                    TextView nativeAdSocialContext = (TextView) nativeAdView.findViewById(R.id.native_ad_social_context);
                    TextView nativeAdBody = (TextView) nativeAdView.findViewById(R.id.native_ad_body);
                    Button nativeAdCallToAction = (Button) nativeAdView.findViewById(R.id.native_ad_call_to_action);
                    nativeAdTitle.setText(nativeAd.getAdvertiserName());
                    nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                    nativeAdBody.setText(nativeAd.getAdBodyText());
                    nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                    NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);
                    nativeAdMedia.setNativeAd(nativeAd);
                    LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
                    com.facebook.ads.AdChoicesView adOptionsView = new com.facebook.ads.AdChoicesView(Start_Activity.this, nativeAd, true);
                    adChoicesContainer.addView(adOptionsView);
                    List<View> clickableViews = new ArrayList<>();
                    clickableViews.add(nativeAdTitle);
                    clickableViews.add(nativeAdCallToAction);
                    // Only the title and call-to-action views are registered as clickable for the
                    // ad.
                    nativeAd.registerViewForInteraction(nativeAdContainer, clickableViews);
                }

                @Override
                public void onError(Ad ad, AdError adError) {

                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
            nativeAd.loadAd();
        } else

        {
            bannerLayout.setVisibility(View.VISIBLE);
            nativeAdContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the interstitial without loading it; loadAdMobAd reads the field, so onCreate assigns
     * the field before its first load.
     */
    private InterstitialAd createAdMobInterstitial() {
        // Create the admob interstitial
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void a() {

            }

            @Override
            public void b() {

            }

            @Override
            public void c() {
                // Requests a new ad through loadAdMobAd whenever this callback fires.
                loadAdMobAd();
            }
        });
        return interstitialAd;
    }

    private void loadAdMobAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adMobInterstitial.loadAd(adRequest);
    }

    /**
     * Each call, from onResume, replaces fbInterstitial with a new instance and starts loading it.
     */
    private void loadFbInterstitial() {
        fbInterstitial = new com.facebook.ads.InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        fbInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Clears the waiting flag, preloads the next ad and drops any pending check, so
                // the same tap cannot show a second interstitial.
                waitingForAd = false;
                fbInterstitial.loadAd();
                handler.removeCallbacks(checkAdTask);
            }
        });
        fbInterstitial.loadAd();
    }

    private void showFbInterstitial() {
        // Does nothing if no interstitial has been created yet or none has loaded.
        if (fbInterstitial != null && fbInterstitial.isAdLoaded()) {
            fbInterstitial.show();

        }
    }

    private void checkRatingDialog() {
        // Starts at whatever was saved; the delayed prompt is scheduled only when the stored count
        // is exactly 1.
        dialogCount = AppConfig.loadInt(this, "dialog_count");
        Log.d(logTag, "onCreate: pref" + dialogCount);
        if (dialogCount == 1 && !isFinishing()) {
            Log.d(logTag, "onCreate: pref");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the activity may have started finishing during the
                    // 3000 ms delay.
                    if (!isFinishing())
                        showRateDialog();
                }
            }, 3000);
        }
        // Once rated, the counter steps on every launch and wraps from 6 back to 1, so the prompt
        // comes back every fifth launch: 1, 2, 3, 4, 5, 1.
        if (AppConfig.loadBoolean(this, "isRated")) {
            dialogCount++;
            if (dialogCount == 6) {
                dialogCount = 1;
            }
            AppConfig.saveInt(this, "dialog_count", dialogCount);
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null and counts as offline.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    void saveSplashTime() {
        Calendar calendar = Calendar.getInstance();
        // Uses the same pattern checkSplashTime parses with; changing one without the other makes
        // every parse fail and be read as 0 hours.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String currentDateandTime = simpleDateFormat.format(calendar.getTime());
        prefStore.putString("time_of_get_app_splash", currentDateandTime);
    }

    public void showRateDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Factor 1.0 sizes the dialog to the full display in both directions.
        int height = (int) (displaymetrics.heightPixels * 1.0);
        int width = (int) (displaymetrics.widthPixels * 1.0);
        // Not cancelable, so back or an outside tap cannot close it; only the three buttons do.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(R.color.primarytrans);
        dialog.getWindow().setLayout(width, height);
        dialog.setContentView(R.layout.rate_dialog);
        TextView yes = (TextView) dialog.findViewById(R.id.rate);
        TextView later = (TextView) dialog.findViewById(R.id.remindlater);
        TextView no = (TextView) dialog.findViewById(R.id.nothanks);
        ImageView img = (ImageView) dialog.findViewById(R.id.img);
        Animation blinkAnimation = AnimationUtils.loadAnimation(Start_Activity.this, R.anim.blink);
        img.setAnimation(blinkAnimation);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStore();
                // Raises the counter and marks the app rated, so checkRatingDialog starts cycling
                // it from the next launch.
                dialogCount++;
                AppConfig.saveInt(Start_Activity.this, "dialog_count", dialogCount);
                AppConfig.saveBoolean(Start_Activity.this, "isRated", true);
                dialog.dismiss();
            }
        });

        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing this flag also stops showRateDialog from showing the dialog again
                // during this process.
                AppConfig.adsEnabled = false;
                AppConfig.saveBoolean(Start_Activity.this, "isRated", false);
                // Resetting to 1 with isRated false means the prompt is scheduled again on the
                // next launch.
                AppConfig.saveInt(Start_Activity.this, "dialog_count", 1);
                dialog.cancel();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.saveBoolean(Start_Activity.this, "isRated", false);
                AppConfig.saveInt(Start_Activity.this, "dialog_count", 1);
                dialog.cancel();
            }
        });
        // The dialog is built every time but only shown while AppConfig.adsEnabled is true.
        if (AppConfig.adsEnabled) {
            dialog.show();
        }
    }


    public void openPlayStore() {
        Uri uri = Uri.parse(AppConfig.playStoreUrl);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // CLEAR_TASK needs NEW_TASK alongside it to take effect when starting the store page.
        goToMarket.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't have Google Play installed",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, MainActivity is opened and this activity is finished.
        super.onBackPressed();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        loadedItems.clear();
        // Must run before checkSplashTime, which reads and writes through prefStore.
        prefStore = SharedPrefs.getInstance(this);
        setupNativeAd();
        adMobInterstitial = createAdMobInterstitial();
        loadAdMobAd();
        // Must run before checkSplashTime, because loadSplashJson attaches the adapter to
        // moreAppsList.
        initViews();
        checkSplashTime();
        checkRatingDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadFbInterstitial();
        // Also posted on resume; it shows an ad only when a start tap left waitingForAd true, as
        // on returning from HomeActivity.
        handler.postDelayed(checkAdTask, 4000);

    }

}
