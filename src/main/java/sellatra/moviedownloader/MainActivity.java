/*
 * Builds the exit screen: a grid of other apps fed from three lists held on Start_Activity, a
 * button that opens WebActivity, and a button for AppConfig.developerUrl. Grid taps and the
 * developer button both go through openLink, which hands the address to whichever installed app
 * handles ACTION_VIEW.
 */
package sellatra.moviedownloader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import sellatra.moviedownloader.adapter.AppGridAdapter;

/**
 * The exit screen: the "more apps" grid, the privacy/blog page and the developer's page.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        GridView grid = (GridView) findViewById(R.id.grid_more_apps);
        // The adapter and the click handler index the same static lists, so appLinks must hold an
        // entry for every cell the adapter shows, in the same order.
        grid.setAdapter(new AppGridAdapter(this, Start_Activity.appLinks, Start_Activity.imageUrls, Start_Activity.appNames));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openLink(Start_Activity.appLinks.get(position));
            }
        });
        findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, WebActivity.class));
            }
        });
        findViewById(R.id.btn_developer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(AppConfig.developerUrl);
            }
        });
    }

    /**
     * When no installed app can open the address, ActivityNotFoundException is caught and a long
     * toast is shown instead, so the screen stays open.
     */
    private void openLink(String link) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
        }
    }
}
