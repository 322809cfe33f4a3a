/*
 * Hosts the app's main screen: a drawer-driven activity that swaps fragments in one container,
 * sets up a download folder at start, and keeps a Facebook and an AdMob interstitial loaded.
 * onCreate builds both ads, asks for storage read permission, resolves the folder, wires the
 * drawer and shows the home fragment on a fresh start. Drawer selections replace the container's
 * fragment and then try the AdMob interstitial. Back presses step from the open drawer, through
 * browser history and other fragments, to home, and then finish; each press ends by trying the
 * Facebook interstitial or popping a back-stack entry.
 */
package sellatra.moviedownloader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import sellatra.moviedownloader.fragments.BrowserFragment;
import sellatra.moviedownloader.fragments.DownloadListFragment;
import sellatra.moviedownloader.fragments.HomeFragment;
import sellatra.moviedownloader.fragments.VideoListFragment;

public class HomeActivity extends AppCompatActivity
        implements
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Absolute path of the download folder, set by initFolder either under external storage or to
     * the app's internal files directory.
     */
    private String folderPath;
    /**
     * When true, a back press on the home fragment goes to the default back handling instead of
     * the explicit finish() branch.
     */
    private boolean exitOnBack = false;
    /**
     * Replaced with a new object each time loadFacebookInterstitial runs, which is in onCreate and
     * again in every onResume.
     */
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    private File downloadFolder;
    ImageView menuButton;
    /**
     * Created once in onCreate; loadAdMobAd dereferences it, so it must be assigned before any
     * reload.
     */
    private InterstitialAd adMobInterstitial;
    Toolbar toolbar;
    DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        loadFacebookInterstitial();
        // The field is assigned before loadAdMobAd runs, because that method uses the field rather
        // than a parameter.
        adMobInterstitial = createAdMobInterstitial();
        loadAdMobAd();
        // Request code 1 is the case handled in onRequestPermissionsResult. The request does not
        // block, so initFolder runs before the user answers.
        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
        initFolder();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        android.support.v7.app.ActionBarDrawerToggle drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        // Aligns the toggle's indicator with the drawer's current open or closed state.
        drawerToggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

        // Only on a fresh start; after recreation the fragment manager restores the container
        // itself, so adding here would stack a second HomeFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new HomeFragment(), "HOME")
                    .commit();
        }

        menuButton = (ImageView) findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }

        });
    }

    /**
     * Migrates a stored folder name to a full path once. Example: on first run "folder" is absent,
     * so the default name gives external root + "/HD Video Downloader". That path is saved under
     * "downloadFolder" and "folder" becomes "converted", so later runs read the saved path
     * directly.
     */
    private void initFolder() {
        if (FileUtils.isExternalStorageMounted()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = pref.edit();
            folderPath = pref.getString("folder", "HD Video Downloader");

            // "converted" is the marker written below; any other value is still treated as a plain
            // folder name.
            if (folderPath.equals("converted")) {
                folderPath = pref.getString("downloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "HD Video Downloader");
            } else {
                // The stored folder name is turned into a full path once and marked as converted
                folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + pref.getString("folder", "HD Video Downloader");
                folderPath = FileUtils.trimLeading(folderPath);
                folderPath = FileUtils.trimTrailing(folderPath);
                edit.putString("downloadFolder", folderPath);
                edit.putString("folder", "converted");
                // commit() writes synchronously, so the marker is stored before the folder is
                // created.
                edit.commit();
            }
        } else {
            // Preferences are left untouched here, so the migration still happens on a later start
            // when storage is mounted.
            folderPath = getFilesDir().getAbsolutePath();
        }

        downloadFolder = new File(folderPath);
        if (downloadFolder.exists()) {
            Log.w("gestisciFolder", "Folder - " + folderPath + " exist");
        } else {
            // mkdir creates only the last path segment and its result is ignored, so a missing
            // parent leaves the folder absent.
            downloadFolder.mkdir();
            Log.w("gestisciFolder", "Create new folder - " + folderPath);
        }
    }

    private void loadFacebookInterstitial() {
        facebookInterstitial = new com.facebook.ads.InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        facebookInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onError(com.facebook.ads.Ad ad, AdError adError) {

            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                // Loads the next ad after dismissal so a later back press has one ready.
                facebookInterstitial.loadAd();
            }
        });
        facebookInterstitial.loadAd();
    }


    private void showAdMobInterstitial() {
        if (adMobInterstitial != null && adMobInterstitial.a()) {
            adMobInterstitial.b();
        }
    }

    /**
     * Shows nothing unless the current object has finished loading; because onResume rebuilds the
     * object, an ad loaded earlier is discarded.
     */
    private void showFacebookInterstitial() {
        if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
            facebookInterstitial.show();
        }

    }

    /**
     * Home replaces the container without a back-stack entry; video, browser and downloads add
     * one. Each successful selection falls through to close the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft;

        int id = item.getItemId();
        if (id == R.id.nav_home) {
            HomeFragment fragment = new HomeFragment();
            fm.beginTransaction().replace(R.id.container, fragment).commit();
            showAdMobInterstitial();
        } else if (id == R.id.nav_video) {
            VideoListFragment fragment = new VideoListFragment();
            ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment);
            ft.addToBackStack(null);
            ft.commit();
            showAdMobInterstitial();
        } else if (id == R.id.nav_browser) {
            BrowserFragment fragment = new BrowserFragment();
            ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment);
            ft.addToBackStack(null);
            ft.commit();
            showAdMobInterstitial();
        } else if (id == R.id.nav_download) {
            // If the fragment transaction throws, the system downloads screen is opened instead,
            // and a toast is shown if that also fails.
            try {
                DownloadListFragment fragment = new DownloadListFragment();
                ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container, fragment);
                ft.addToBackStack(null);
                ft.commit();
                showAdMobInterstitial();
            } catch (Exception e) {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW_DOWNLOADS");
                    // NEW_TASK starts the downloads screen in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    showAdMobInterstitial();
                } catch (Exception e2) {
                    Toast.makeText(this, "Download Manager not supported for this device!", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Settings and unknown items leave the drawer as it is
            if (id == R.id.nav_settings) {
                Intent intent = new Intent(HomeActivity.this, PreferencesActivity.class);
                startActivity(intent);
                showAdMobInterstitial();
            }
            // Returns before the drawer-closing code, so settings and unknown items leave the
            // drawer open.
            return true;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void loadAdMobAd() {
        adMobInterstitial.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    public InterstitialAd createAdMobInterstitial() {
        InterstitialAd interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.interstitial_full_screen));

        interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void a() {
            }

            @Override
            public void b() {
            }

            // Each time this callback fires, a new ad request is sent through loadAdMobAd.
            @Override
            public void c() {
                loadAdMobAd();
            }
        });
        return interstitial;
    }

    /**
     * Branches run in priority order: close an open drawer, step back in browser history, return a
     * non-home fragment to home, otherwise leave. The stack check at the end runs after every
     * branch, including the one that finishes the activity.
     */
    @Override
    public void onBackPressed() {

        // The count is read before any branch below changes state, and it comes from
        // getFragmentManager(), not getSupportFragmentManager(). A count of zero shows the Facebook interstitial;
        // otherwise one entry is popped.
        int fragments = this.getFragmentManager().getBackStackEntryCount();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);

        } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof BrowserFragment) {
            BrowserFragment fragment = (BrowserFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            // Defensive null check; when the instanceof test above passes, the lookup has already
            // returned a non-null fragment.
            if (fragment == null) {
                return;
            }
            if (fragment.webView.canGoBack()) {
                fragment.webView.goBack();
            } else {
                // A browser with no history goes to home without a back-stack entry, so the next
                // press reaches the home branch.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new HomeFragment(), "HOME")
                        .commit();
            }
        } else if (!(getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment)) {
            // Any other non-home fragment, or an empty container, is replaced by home rather than
            // popped.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new HomeFragment(), "HOME")
                    .commit();
        } else if (exitOnBack) {
            super.onBackPressed();
        } else {
            // Finishes with RESULT_OK for a caller that started this activity for a result, and
            // then tries the AdMob interstitial.
            setResult(RESULT_OK);
            finish();
            showAdMobInterstitial();
        }

        // Example: with the drawer open and zero entries, one press both closes the drawer and
        // tries the Facebook ad.
        if (fragments == 0) {
            showFacebookInterstitial();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults means the request was interrupted, and it is reported as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // Denial only shows a toast; the folder chosen in initFolder is kept.
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so on first start a second Facebook object replaces the
        // one built there and loads again.
        loadFacebookInterstitial();
    }
}
