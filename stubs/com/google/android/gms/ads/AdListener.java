// Stand-in for Google Mobile Ads' AdListener (an ad service, not rebuilt).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    /** Hands the code on to the older form. */
    public void onAdFailedToLoad(LoadAdError error) {
        onAdFailedToLoad(error.a());
    }

    public void onAdFailedToLoad(int errorCode) {}
}
