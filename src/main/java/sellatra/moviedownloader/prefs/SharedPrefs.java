/*
 * Keeps a single shared helper that reads and writes string values in a preferences file named
 * after the app_name string resource.
 */
package sellatra.moviedownloader.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import sellatra.moviedownloader.R;

public class SharedPrefs {
    private static Context context;
    public static String appName;
    private static SharedPrefs instance;

    /**
     * Every call replaces the stored context and file name, even when the instance already exists,
     * so reads and writes use the most recent context.
     */
    public static SharedPrefs getInstance(Context context) {
        SharedPrefs.context = context;
        appName = context.getString(R.string.app_name);
        if (instance == null) {
            instance = new SharedPrefs();
        }
        return instance;
    }

    public String getString(String key) {
        if (context != null) {
            // Returns an empty string for a missing key, and also when no context has been stored.
            // Mode 0 is private mode.
            return context.getSharedPreferences(appName, 0).getString(key, "");
        }
        return "";
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(appName, 0).edit();
        editor.putString(key, value);
        // commit writes to disk before returning.
        editor.commit();
    }


}
