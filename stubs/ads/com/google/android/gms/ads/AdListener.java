// Stand-in for the Google Mobile Ads SDK: no ad network here, so nothing ever loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {}
    public void b() {}
    public void c() {}
}
