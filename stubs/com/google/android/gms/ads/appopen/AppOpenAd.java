// Stand-in for Google Mobile Ads' app-open ad (an ad service, not rebuilt). A shown ad stays up
// until the run dismisses it, as a user would.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private static AppOpenAd shown;

    private FullScreenContentCallback callback;

    /** Loads an app-open ad. */
    public static void a(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAdLoadCallback callback) {
        request.answer(() -> callback.onAppOpenAdLoaded(new AppOpenAd()), callback::onAppOpenAdFailedToLoad);
    }

    public void show(Activity activity, FullScreenContentCallback callback) {
        this.callback = callback;
        shown = this;
        callback.onAdShowedFullScreenContent();
    }

    /** The ad on screen, or null. */
    public static AppOpenAd getShown() {
        return shown;
    }

    /** What a user's close does to the ad on screen. */
    public static void dismissShown() {
        AppOpenAd ad = shown;
        shown = null;
        if (ad != null) {
            ad.callback.onAdDismissedFullScreenContent();
        }
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAppOpenAdLoaded(AppOpenAd ad) {}

        public void onAppOpenAdFailedToLoad(LoadAdError error) {}
    }
}
