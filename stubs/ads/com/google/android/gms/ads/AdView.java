// Stand-in for the Google Mobile Ads SDK: no ad network here, so nothing ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context c) { super(c); }
    public AdView(Context c, AttributeSet a) { super(c, a); }
    /**
     * Requests nothing, unlike the SDK's AdView, which loads and shows an ad.
     */
    public void loadAd(AdRequest r) {}
}
