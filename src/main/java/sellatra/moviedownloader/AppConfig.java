/*
 * Holds app-wide settings as static fields, two static lists that every class reaching them
 * shares, and four helpers that save and read int and boolean values. The helpers all use one
 * private SharedPreferences file named after the package. Each call opens that file again. Saves
 * go through apply(), which updates the in-memory value at once and writes to disk in the
 * background.
 */
package sellatra.moviedownloader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import sellatra.moviedownloader.model.DownloadInfo;
import sellatra.moviedownloader.model.DownloadItem;

public class AppConfig {
    public static String appName = "HD Video Downloader";
    public static String serviceUrl = "http://service.example/service/storeGCM/apps";
    public static String playStoreUrl = "https://play.google.com/store/apps/details?id=sellatra.moviedownloader&hl=en";
    public static String developerUrl = "https://play.google.com/store/apps/developer?id=Example+Developer";
    public static String blogUrl = "http://blog.example/";
    public static int defaultLimit = 648;
    /**
     * Static, mutable lists with no copying or locking, so every reader and writer works on the
     * same instances.
     */
    public static ArrayList<DownloadInfo> downloadInfos = new ArrayList<>();
    public static ArrayList<DownloadItem> downloadItems = new ArrayList<>();
    public static boolean adsEnabled = true;


    public static void saveInt(Context ctx, String key, int value) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                ctx.getPackageName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void saveBoolean(Context ctx, String key, boolean value) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                ctx.getPackageName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean loadBoolean(Context ctx, String key) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                ctx.getPackageName(), Context.MODE_PRIVATE);

        // A key that was never saved reads as false.
        return sharedPref.getBoolean(key, false);

    }

    public static int loadInt(Context ctx, String key) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                ctx.getPackageName(), Context.MODE_PRIVATE);
        // A key that was never saved reads as 1, not 0, so a stored 1 and a missing key look the
        // same.
        return sharedPref.getInt(key, 1);

    }
}
