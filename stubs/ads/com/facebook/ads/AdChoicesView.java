// Stand-in for the Facebook Audience Network SDK: no ad network here, so nothing ever loads.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdChoicesView extends LinearLayout {
    public AdChoicesView(Context c, NativeAd n, boolean expandable) { super(c); }
}
