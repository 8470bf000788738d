// Stand-in for Google Mobile Ads' InterstitialAd (an ad service, not rebuilt).
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /** Sets the ad unit id. */
    public void e(String adUnitId) {
    }

    /** Sets the listener. */
    public void c(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Loads the ad. */
    public void b(AdRequest request) {
        request.answer(adListener::onAdLoaded, adListener::onAdFailedToLoad);
    }
}
