package sellatra.moviedownloader.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import sellatra.moviedownloader.R;

public class BrowserFragment extends Fragment {

    // Set after a link was handed to the download activity; the next load passes through.
    private boolean pendingVideoLaunch = false;

    private String packageName;

    /**
     * Null until onCreateView inflates the layout.
     */
    public WebView webView;
    private String homeUrl;
    /**
     * Set to the home URL at creation and to the resolved typed URL by goToUrl; pages reached
     * through links do not update it.
     */
    private String currentUrl;
    private SharedPreferences prefs;
    private ImageButton goButton;
    private ProgressBar progressBar;
    private EditText urlText;
    private ImageButton actionButton;
    /**
     * Read from the "javascript" preference, true when unset.
     */
    private Boolean javascriptEnabled;


    private String resolveUrl(String urlText) {
        String url;
        Log.i("URL START - ", urlText);
        actionButton.setTag("stop");
        actionButton.setImageResource(R.drawable.ic_close);

        if (urlText.toLowerCase().contains("http://") ||
                urlText.toLowerCase().contains("https://") ||
                urlText.toLowerCase().contains("file:///android_res/raw/welcome.html")) {
            url = urlText;
        } else {
            if (urlText.toLowerCase().contains("www.")) {
                url = "http://" + urlText;
            } else {
                url = "http://www.google.com/search?q=" + Uri.encode(urlText);
            }
            if (url.toLowerCase().contains("youtube")) {
                url = "file:///android_res/raw/welcome.html";
            }
        }
        // The parameter shadows the field of the same name; this.urlText is the EditText.
        urlText = url;
        this.urlText.setText(urlText);
        Log.i("URL END - ", urlText);
        return urlText;
    }

    @SuppressLint("WrongConstant")
    public void goToUrl() {
        // getActivity() and getView() must be non-null here, so the fragment must be attached with
        // its view created.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        Log.d("URL", urlText.getText().toString());
        webView.loadUrl(resolveUrl(urlText.getText().toString()));
        // Read after resolveUrl has rewritten the field, so currentUrl holds the resolved URL, not
        // the raw typed text.
        currentUrl = urlText.getText().toString();
        actionButton.setTag("stop");
        actionButton.setImageResource(R.drawable.ic_close);
    }

    /**
     * Acts on the button's tag: "reload" reloads the page and switches to "stop", and "stop" halts
     * loading and switches to "reload". Any other tag does nothing.
     */
    public void stopOrReload() {
        if (actionButton.getTag().equals("reload")) {
            webView.reload();
            actionButton.setTag("stop");
            actionButton.setImageResource(R.drawable.ic_close);

        } else if (actionButton.getTag().equals("stop")) {
            webView.stopLoading();
            actionButton.setTag("reload");
            actionButton.setImageResource(R.drawable.ic_refresh);
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browser, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.browserProgress);
        webView = (WebView) view.findViewById(R.id.webView);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An empty "home" preference falls back to the bundled welcome page, the same as a missing
        // one.
        homeUrl = prefs.getString("home", "file:///android_res/raw/welcome.html");
        if (homeUrl.equals("")) {
            homeUrl = "file:///android_res/raw/welcome.html";
        }
        goButton = (ImageButton) view.findViewById(R.id.go);
        goButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToUrl();
            }
        });
        actionButton = (ImageButton) view.findViewById(R.id.action);
        actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopOrReload();
            }
        });
        this.currentUrl = this.homeUrl;
        this.urlText = (EditText) view.findViewById(R.id.urlText);
        // resolveUrl also sets the field text and the button tag; the field's text is read back
        // later for the first load.
        this.urlText.setText(resolveUrl(this.homeUrl));

        urlText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false and keep their
                // default handling.
                if (actionId != EditorInfo.IME_ACTION_GO) {
                    return false;
                }
                goToUrl();
                return true;
            }
        });

        // Compared with the app's package when choosing the component for the download intent.
        packageName = getActivity().getPackageName();
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        this.javascriptEnabled = prefs.getBoolean("javascript", true);
        if (this.javascriptEnabled) {
            settings.setJavaScriptEnabled(true);
        } else {
            settings.setJavaScriptEnabled(false);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The bar reappears only when a new load reports less than 100.
                if (progress < 100 && BrowserFragment.this.progressBar.getVisibility() == View.GONE) {
                    BrowserFragment.this.progressBar.setVisibility(View.VISIBLE);
                }
                BrowserFragment.this.progressBar.setProgress(progress);
                if (progress == 100) {
                    BrowserFragment.this.progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Down and up touches give the WebView focus so page fields can take keyboard
            // input. Returning false still lets the WebView handle the touch.
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                            break;
                        }
                        break;
                }
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // A resource whose path ends in ".MP4" and whose URL does not end in a listed image
            // extension is handed to the download activity. For example, ".../clip.mp4?x=1" is
            // handed over, while ".../a.mp4.jpg" and "http://www.mp4.example/" load normally. After
            // a hand-off, the next resource passes through once.
            public void onLoadResource(WebView view, String url) {
                // Concatenating with "" turns a null path into the text "null", so toUpperCase
                // cannot throw.
                String path = ("" + Uri.parse(url).getPath()).toUpperCase();
                // A pending flag lets exactly one resource through and then clears itself.
                if (BrowserFragment.this.pendingVideoLaunch) {
                    BrowserFragment.this.pendingVideoLaunch = false;
                    super.onLoadResource(view, url);
                } else if (!path.endsWith(".MP4") || url.toUpperCase().endsWith(".ANI") || url.toUpperCase().endsWith(".BMP") || url.toUpperCase().endsWith(".CAL") || url.toUpperCase().endsWith(".FAX") || url.toUpperCase().endsWith(".GIF") || url.toUpperCase().endsWith(".IMG") || url.toUpperCase().endsWith(".JBG") || url.toUpperCase().endsWith(".JPE") || url.toUpperCase().endsWith(".JPEG") || url.toUpperCase().endsWith(".JPG") || url.toUpperCase().endsWith(".MAC") || url.toUpperCase().endsWith(".PBM") || url.toUpperCase().endsWith(".PCD") || url.toUpperCase().endsWith(".PCX") || url.toUpperCase().endsWith(".PCT") || url.toUpperCase().endsWith(".PGM") || url.toUpperCase().endsWith(".PNG") || url.toUpperCase().endsWith(".PPM") || url.toUpperCase().endsWith(".PSD") || url.toUpperCase().endsWith(".RAS") || url.toUpperCase().endsWith(".TGA") || url.toUpperCase().endsWith(".TIFF") || url.toUpperCase().endsWith(".WMF")) {
                    BrowserFragment.this.actionButton.setTag("stop");
                    BrowserFragment.this.actionButton.setImageResource(R.drawable.ic_close);
                } else {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    // Both branches name the same activity class; only the package given to
                    // setClassName differs, chosen by the running app's package name.
                    if (BrowserFragment.this.packageName.equals("sellatra.moviedownloader")) {
                        intent.setClassName("sellatra.moviedownloader", "sellatra.moviedownloader" + ".VideoDownloaderBrowserActivity");
                    } else {
                        intent.setClassName("android.support.v4", "sellatra.moviedownloader" + ".VideoDownloaderBrowserActivity");
                    }
                    BrowserFragment.this.startActivity(intent);
                    // Set after starting the activity, so the next resource or navigation check is
                    // let through once.
                    BrowserFragment.this.pendingVideoLaunch = true;
                }
            }

            public void onPageFinished(WebView view, String url) {
                // getUrl gives the page actually shown after redirects. A youtube page is replaced
                // by the welcome page and the address field is left unchanged.
                if (BrowserFragment.this.webView.getUrl().toLowerCase().contains("youtube")) {
                    BrowserFragment.this.webView.loadUrl("file:///android_res/raw/welcome.html");
                    return;
                }
                // Otherwise the address field shows the final URL and the button switches to
                // "reload", the state stopOrReload then acts on.
                BrowserFragment.this.urlText.setText(BrowserFragment.this.webView.getUrl());
                BrowserFragment.this.actionButton.setTag("reload");
                BrowserFragment.this.actionButton.setImageResource(R.drawable.ic_refresh);
            }

            // Returning true keeps the WebView from loading the URL itself, while the default
            // result lets it load normally.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result;
                // Only the link's path, without host or query, is matched against the media endings.
                String path = ("" + Uri.parse(url).getPath()).toUpperCase();
                Log.d("URL", url);
                // The youtube check runs before the pending flag, so it applies even right after a
                // hand-off and also clears the flag.
                if (url.toLowerCase().contains("youtube")) {
                    BrowserFragment.this.webView.loadUrl("file:///android_res/raw/welcome.html");
                    BrowserFragment.this.pendingVideoLaunch = false;
                    return true;
                } else if (BrowserFragment.this.pendingVideoLaunch) {
                    BrowserFragment.this.pendingVideoLaunch = false;
                    // As in onLoadResource, one navigation passes through after a hand-off.
                    result = super.shouldOverrideUrlLoading(view, url);
                } else if (path.endsWith(".MP4") || path.endsWith(".3GP") || path.endsWith(".PDF") || path.endsWith(".APK") || path.endsWith(".MP3") || path.endsWith(".APE") ||  path.endsWith(".AVI") || path.endsWith(".WMV") || path.endsWith(".WAV") ||  path.endsWith(".ASF") || path.endsWith(".MPG") || path.endsWith(".AMR") || path.endsWith(".OGG") || path.endsWith(".OGA") || path.endsWith(".OGV") || path.endsWith(".WMA") || path.endsWith(".DOC") || path.endsWith(".PPT") || path.endsWith(".PPS") || path.endsWith(".PPX") || path.endsWith(".XLS") || path.endsWith(".CHM") || path.endsWith(".TXT") || path.endsWith(".ZIP") || path.endsWith(".RAR") || path.endsWith(".MKV")  || path.endsWith(".SWF") || path.endsWith(".FLV") || path.endsWith(".PCS") || path.endsWith(".MOV")) {

                Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    // Here the test is on "android.support.v4", so any other package name targets
                    // the app's own package.
                    if (BrowserFragment.this.packageName.equals("android.support.v4")) {
                        intent.setClassName("android.support.v4", "sellatra.moviedownloader" + ".VideoDownloaderBrowserActivity");
                    } else {
                        intent.setClassName("sellatra.moviedownloader", "sellatra.moviedownloader" + ".VideoDownloaderBrowserActivity");
                    }
                    BrowserFragment.this.startActivity(intent);
                    BrowserFragment.this.pendingVideoLaunch = true;
                    result = true;
                } else {
                    // Ordinary links mark the page as loading before the default handling.
                    BrowserFragment.this.actionButton.setTag("stop");
                    BrowserFragment.this.actionButton.setImageResource(R.drawable.ic_close);
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }
        });
        // The client is installed before this first load, so the home page load is already
        // watched.
        webView.loadUrl(this.urlText.getText().toString());
        return view;
    }

    public void onResume() {
        super.onResume();
        // WebView.onResume and onPause are called only on API 12 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            this.webView.onResume();
        }
    }

    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            this.webView.onPause();
        } else {
            // On API 11 and older the current page is replaced by the welcome page instead.
            this.webView.loadUrl("file:///android_res/raw/welcome.html");
        }
    }
}
