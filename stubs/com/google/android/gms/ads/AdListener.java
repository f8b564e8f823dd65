// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): ad event callbacks; the app
// overrides onAdLoaded, called once an interstitial has loaded.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
