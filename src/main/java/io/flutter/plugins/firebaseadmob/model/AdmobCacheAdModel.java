/*
 * Wraps one cached ad of any of the five supported types, together with the time it was loaded.
 * isExpired compares the current clock with loadTime plus cacheTime. The caller must use the
 * getter that matches the type the model was built with.
 */
package io.flutter.plugins.firebaseadmob.model;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

/**
 * A cached ad with its load time (ms); cacheTime is its lifetime in ms from that time.
 */
public class AdmobCacheAdModel {
    private final long loadTime;
    /**
     * An int, so the longest lifetime it can hold is about 24.8 days in ms.
     */
    private final int cacheTime;
    private final Object ad;

    /**
     * The public constructors accept only the five ad types, so every stored object is one of
     * them.
     */
    private AdmobCacheAdModel(long loadTime, int cacheTime, Object ad) {
        this.loadTime = loadTime;
        this.cacheTime = cacheTime;
        this.ad = ad;
    }

    public AdmobCacheAdModel(long loadTime, int cacheTime, AdView adView) {
        this(loadTime, cacheTime, (Object) adView);
    }

    public AdmobCacheAdModel(long loadTime, int cacheTime, InterstitialAd interstitial) {
        this(loadTime, cacheTime, (Object) interstitial);
    }

    public AdmobCacheAdModel(long loadTime, int cacheTime, UnifiedNativeAd nativeAd) {
        this(loadTime, cacheTime, (Object) nativeAd);
    }

    public AdmobCacheAdModel(long loadTime, int cacheTime, RewardedAd rewardedAd) {
        this(loadTime, cacheTime, (Object) rewardedAd);
    }

    public AdmobCacheAdModel(long loadTime, int cacheTime, AppOpenAd appOpenAd) {
        this(loadTime, cacheTime, (Object) appOpenAd);
    }

    public boolean isExpired() {
        // With loadTime 1000 and cacheTime 3000, the ad is still valid at time 4000 (a difference
        // of 3000, which is not greater) and expired at 4001.
        return System.currentTimeMillis() - loadTime > cacheTime;
    }

    public AdView getAdView() {
        // Each getter casts, so calling the getter for a different type than the one stored throws
        // ClassCastException.
        return (AdView) ad;
    }

    public InterstitialAd getInterstitial() {
        return (InterstitialAd) ad;
    }

    public UnifiedNativeAd getNativeAd() {
        return (UnifiedNativeAd) ad;
    }

    public RewardedAd getRewardedAd() {
        return (RewardedAd) ad;
    }
}
