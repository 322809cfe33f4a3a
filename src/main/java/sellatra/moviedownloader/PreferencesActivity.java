/*
 * Shows the settings screen built from R.xml.preferences; the framework writes each change to the
 * default shared preferences.
 */
package sellatra.moviedownloader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the default preferences the other screens read: "folder", "home" and "javascript".
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
