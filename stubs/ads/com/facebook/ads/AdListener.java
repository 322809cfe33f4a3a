// Stand-in for the Facebook Audience Network SDK: no ad network here, so nothing ever loads.
package com.facebook.ads;

public interface AdListener {
    void onAdLoaded(Ad ad);
    void onError(Ad ad, AdError e);
    void onAdClicked(Ad ad);
    void onLoggingImpression(Ad ad);
}
