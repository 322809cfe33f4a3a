// Stand-in for the Facebook Audience Network SDK: no ad network here, so nothing ever loads.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    public InterstitialAd(Context c, String id) {}
    public void setAdListener(InterstitialAdListener l) {}
    /**
     * Fetches nothing and isAdLoaded stays false, whereas the SDK requests an ad and reports the
     * result through the listener.
     */
    public void loadAd() {}
    public boolean isAdLoaded() { return false; }
    public boolean show() { return false; }
}
