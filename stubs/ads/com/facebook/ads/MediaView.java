// Stand-in for the Facebook Audience Network SDK: no ad network here, so nothing ever loads.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context c) { super(c); }
    public MediaView(Context c, AttributeSet a) { super(c, a); }
    /**
     * Ignores the ad; the SDK's MediaView shows the ad's media.
     */
    public void setNativeAd(NativeAd n) {}
}
