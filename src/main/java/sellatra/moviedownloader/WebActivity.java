/*
 * Shows the blog page in a WebView with JavaScript on, and reports load errors as toasts. Web
 * links load inside the view, and other schemes go to an external app. Back closes the screen
 * instead of going back in page history.
 */
package sellatra.moviedownloader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    public void onBackPressed() {
        // Finishes even when the WebView has pages to go back to.
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webView = (WebView) findViewById(R.id.wvPrivacyPolicy);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Scripts may also open windows without a user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // The error description is shown as it is; the page stays on whatever the WebView
                // displays.
                Toast.makeText(WebActivity.this, description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Links with any scheme other than http or https go to another app through
                // ACTION_VIEW, and are dropped when no app takes them. Web links stay in the WebView.
                if (!url.startsWith("http:") && !url.startsWith("https:"))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Returning false lets the WebView load http and https links itself.
                return false; // then it is not handled by default action
            }

        });
        // AppConfig.blogUrl is the only page loaded directly; other pages come from links followed
        // from it.
        webView.loadUrl(AppConfig.blogUrl);

    }
}
