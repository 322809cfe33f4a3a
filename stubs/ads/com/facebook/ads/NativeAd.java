// Stand-in for the Facebook Audience Network SDK: no ad network here, so nothing ever loads.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import java.util.List;

public class NativeAd implements Ad {
    public static class Image {}
    public NativeAd(Context c, String id) {}
    public void setAdListener(AdListener l) {}
    public void loadAd() {}
    /**
     * These getters return null, where the SDK returns the loaded ad's content.
     */
    public Image getAdIcon() { return null; }
    public String getAdvertiserName() { return null; }
    public String getAdBodyText() { return null; }
    public String getAdCallToAction() { return null; }
    public String getAdSocialContext() { return null; }
    public static void downloadAndDisplayImage(Image i, ImageView v) {}
    public void registerViewForInteraction(View v, List<View> views) {}
}
