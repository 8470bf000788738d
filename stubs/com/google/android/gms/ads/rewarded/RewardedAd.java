// Stand-in for Google Mobile Ads' rewarded ad (an ad service, not rebuilt).
package com.google.android.gms.ads.rewarded;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    public RewardedAd(Context context, String adUnitId) {
    }

    /** Loads the ad. */
    public void b(AdRequest request, RewardedAdLoadCallback callback) {
        request.answer(callback::onRewardedAdLoaded, error -> callback.onRewardedAdFailedToLoad(error.a()));
    }
}
