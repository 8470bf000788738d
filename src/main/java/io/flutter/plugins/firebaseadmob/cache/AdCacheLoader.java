/*
 * Preloads ads of several formats into caches keyed by ad unit id and hands them out later. Each
 * cache method reads its arguments from a Flutter MethodCall. It replies at once when the input is
 * invalid or a live entry already exists. Otherwise it starts a load and marks the unit as
 * loading, and the load callbacks store the ad, clear the mark and reply 1 or 0. Banner,
 * interstitial, app-open, rewarded and single native ads share AdCacheManager, while native
 * batches (adQuantity > 1) use AdCacheMultipleManager plus a per-unit map of ads already handed
 * out under a usedAdId.
 */
package io.flutter.plugins.firebaseadmob.cache;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugins.firebaseadmob.factory.AdRequestBuilderFactory;
import io.flutter.plugins.firebaseadmob.model.AdmobCacheAdModel;
import io.flutter.plugins.firebaseadmob.utils.ResultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdCacheLoader {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile AdCacheLoader adCacheLoader;

    private static  final String TAG = "AdCacheLoader";
    /**
     * Package-private so the native listener classes can reach both managers through the loader
     * they are given.
     */
    AdCacheManager adCacheManager = AdCacheManager.getInstance();

    AdCacheMultipleManager adCacheMultipleManager = AdCacheMultipleManager.getInstance();

    private AdCacheLoader() {
    }

    /**
     * Removes the ad just handed out. With a usedAdId, the first entry (index 0) of the batch
     * cache is dropped, matching getCacheNativeAd, which reads entry 0 just before. Without one,
     * the single cache entry is dropped only if it is still live.
     */
    private void consumeAd(String adUnitId, String usedAdId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }
        if (!TextUtils.isEmpty(usedAdId)) {
            adCacheMultipleManager.removeCache(adUnitId, 0);
        } else {
            if (adCacheManager.haveEffectiveCache(adUnitId)) {
                adCacheManager.removeCache(adUnitId);
            }
        }
    }

    /**
     * Lazy singleton. The second null check inside the lock stops two threads that both passed the
     * first check from each creating a loader.
     */
    public static AdCacheLoader getInstance() {
        if (adCacheLoader == null) {
            synchronized (AdCacheLoader.class) {
                if (adCacheLoader == null) {
                    adCacheLoader = new AdCacheLoader();
                }
            }
        }
        return adCacheLoader;
    }



    /**
     * A single-cache load finished: keeps the ad, clears the loading flag and replies 1.
     */
    void cacheLoadedAd(String adUnitId, AdmobCacheAdModel model, ResultHandler resultHandler) {
        adCacheManager.cacheSingleAd(adUnitId, model);
        // Clearing the mark lets the next cache call for this unit pass its not-loading check.
        adCacheManager.removeAdIsLoading(adUnitId);
        resultHandler.reply(1);
    }

    /**
     * Starts one native load and marks it pending in the cache that adQuantity selects; the
     * listeners cache the ad, clear the mark and reply.
     */
    private void startLoadNativeAd(final String adUnitId, int cacheTime,int adQuantity , Activity activity, ResultHandler resultHandler,List<String> pendingLoads){
        // Each AdLoader gets its own pair of listeners. With adQuantity > 1, all of them share the
        // same pendingLoads list, which is how a batch knows when its last load has finished.
        AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                .forUnifiedNativeAd(new NativeAdLoadedListener(this, adQuantity, resultHandler, cacheTime, adUnitId, pendingLoads))
                .withAdListener(new NativeAdLoadFailureListener(this, adQuantity, adUnitId, pendingLoads, resultHandler))
                .build();
        adLoader.loadAd(new AdRequest.Builder().d());
        // The listeners clear the mark in the same manager chosen here, because they test
        // adQuantity the same way.
        if (adQuantity > 1) {
            adCacheMultipleManager.putAdIsLoading(adUnitId);
        } else {
            adCacheManager.putAdIsLoading(adUnitId);
        }
    }
    /**
     * Preloads one banner for adUnitId. It replies 1 when a live one is already cached or the load
     * succeeds, and 0 otherwise. Missing arguments fall back to an empty id and a zero cacheTime,
     * and both count as invalid.
     */
    public void cacheBannerAd(MethodCall methodCall, Activity activity, ResultHandler resultHandler) {
        String adUnitId = methodCall.argument("adUnitId") != null ? methodCall.argument("adUnitId") : "";
        int cacheTime = methodCall.argument("cacheTime") != null ? methodCall.argument("cacheTime") : 0;
        Map<String, Object> targetingInfo = methodCall.argument("targetingInfo") != null ? methodCall.argument("targetingInfo") : new HashMap<String, Object>();
        double width = methodCall.argument("width") != null ? methodCall.argument("width") : 0;
        double height = methodCall.argument("height") != null ? methodCall.argument("height") : 0;
        // A load already in flight for this unit makes the call reply 0 instead of starting a
        // second load.
        if (!TextUtils.isEmpty(adUnitId) && cacheTime != 0 && !adCacheManager.getAdIsLoading(adUnitId)) {
            if (adCacheManager.haveEffectiveCache(adUnitId)) {
                //already exist effective Cache
                resultHandler.reply(1);
                return;
            } else {
                // Declared final so the anonymous listener below can capture it and put this same
                // view into the cache model.
                final AdView adView = new AdView(activity);
                adView.setAdUnitId(adUnitId);
                // AdSize.m is chosen only when both width and height are non-zero; if either is 0,
                // AdSize.i is used.
                if (width != 0 && height != 0) {
                    adView.setAdSize(AdSize.m);
                } else {
                    adView.setAdSize(AdSize.i);
                }
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The model keeps the current time in milliseconds and cacheTime alongside
                        // the view.
                        cacheLoadedAd(adUnitId, new AdmobCacheAdModel(System.currentTimeMillis(), cacheTime, adView), resultHandler);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.e(TAG, "PreLoad BannerAd failed:"+ loadAdError.a() + ", :" + loadAdError.c());
                        // Clearing the mark on failure lets a later call retry; without it, every
                        // later call for this unit would reply 0.
                        adCacheManager.removeAdIsLoading(adUnitId);
                        resultHandler.reply(0);
                    }
                });
                // The request is built from targetingInfo through AdRequestBuilderFactory.
                AdRequest request = new AdRequestBuilderFactory(targetingInfo)
                        .createAdRequestBuilder()
                        .d();
                adView.b(request);
                // The unit stays marked as loading until one of the two listener methods above
                // clears it.
                adCacheManager.putAdIsLoading(adUnitId);
            }
        } else {
            //Invalid adUnitId cacheTime or ad is loading
            resultHandler.reply(0);
        }
    }


    /**
     * Follows the banner flow for an InterstitialAd: reply 1 if a live ad is cached, 0 on bad
     * input or a load in flight, and otherwise load and reply from the listener.
     */
    public void cacheInterstitialAd(MethodCall methodCall, Activity activity, ResultHandler resultHandler) {
        String adUnitId = methodCall.argument("adUnitId") != null ? methodCall.argument("adUnitId") : "";
        int cacheTime = methodCall.argument("cacheTime") != null ? methodCall.argument("cacheTime") : 0;
        Map<String, Object> targetingInfo = methodCall.argument("targetingInfo") != null ? methodCall.argument("targetingInfo") : new HashMap<String, Object>();
        if (!TextUtils.isEmpty(adUnitId) && cacheTime != 0 && !adCacheManager.getAdIsLoading(adUnitId)) {
            if (adCacheManager.haveEffectiveCache(adUnitId)) {
                //already exist effective Cache
                resultHandler.reply(1);
                return;
            } else {
                // Declared final for capture by the listener, which caches this same object on
                // success.
                final InterstitialAd interstitial = new InterstitialAd(activity);
                interstitial.e(adUnitId);
                interstitial.c(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        cacheLoadedAd(adUnitId, new AdmobCacheAdModel(System.currentTimeMillis(), cacheTime, interstitial), resultHandler);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.e(TAG, "PreLoad InterstitialAd failed:"+ loadAdError.a() + ", :" + loadAdError.c());

                        adCacheManager.removeAdIsLoading(adUnitId);
                        resultHandler.reply(0);
                    }

                });
                AdRequest request = new AdRequestBuilderFactory(targetingInfo)
                        .createAdRequestBuilder()
                        .d();
                interstitial.b(request);
                adCacheManager.putAdIsLoading(adUnitId);
            }
        } else {
            //Invalid adUnitId cacheTime or ad is loading
            resultHandler.reply(0);
        }
    }

    /**
     * Native preload in two modes chosen by adQuantity (default 1). Above 1, it fills the batch
     * cache up to adQuantity and replies with the unused count once every started load has
     * reported. At 1, it follows the single-ad flow and replies 1 or 0.
     */
    public void cacheNativeAd(MethodCall methodCall, final Activity activity, final ResultHandler resultHandler) {
        final String adUnitId = methodCall.argument("adUnitId") != null ? methodCall.argument("adUnitId") : "";
        final int adQuantity = methodCall.argument("adQuantity") != null ? methodCall.argument("adQuantity") : 1;
        final int cacheTime = methodCall.argument("cacheTime") != null ? methodCall.argument("cacheTime") : 0;
        if (!TextUtils.isEmpty(adUnitId) && cacheTime != 0) {
            if (adQuantity > 1) {//preload Multiple NativeAd
                // Replies adQuantity without loading only when the batch is live and its unused
                // count equals adQuantity exactly.
                if (adCacheMultipleManager.haveEffectiveCache(adUnitId) && adCacheMultipleManager.getNotUsedCacheQuantity(adUnitId) == adQuantity) {
                    resultHandler.reply(adQuantity);
                } else {
                    // Only the shortfall is loaded. For example, adQuantity 5 with 3 already
                    // cached gives needs = 2. With adQuantity or more cached or pending, needs <= 0:
                    // nothing is loaded and the unused count is replied at once.
                    int loadedCount = adCacheMultipleManager.getCurrentCacheQuantity(adUnitId);
                    int needs = adQuantity - loadedCount;
                    if (needs > 0) {//need load ad
                        // Holds one placeholder per load. Each finished load, success or failure,
                        // removes one entry, and the removal that empties the list sends the only
                        // reply. For needs = 2, the list starts with two entries and the second
                        // callback to finish replies.
                        List<String> pendingLoads = new ArrayList<>();
                        for (int i = 0; i < needs; i++) {
                            pendingLoads.add("");
                        }
                        for (int i = 0; i <  needs; i++) {
                            // Every load in the batch gets the same resultHandler and the same
                            // pendingLoads list.
                            startLoadNativeAd(adUnitId,cacheTime,adQuantity,activity,resultHandler,pendingLoads);
                        }
                    } else {
                        resultHandler.reply(adCacheMultipleManager.getNotUsedCacheQuantity(adUnitId));
                    }
                }
            } else {//preload Single NativeAd
                // Replies 0 while a single native load for this unit is still running.
                if (adCacheManager.getAdIsLoading(adUnitId)) {//ad is loading
                    resultHandler.reply(0);
                } else {
                    if (adCacheManager.haveEffectiveCache(adUnitId)) {//already have ad in cache
                        resultHandler.reply(1);
                    } else {
                        // A null list is acceptable here because both listeners touch
                        // pendingLoads only when adQuantity > 1.
                        startLoadNativeAd(adUnitId,cacheTime,adQuantity,activity,resultHandler,null);
                    }
                }
            }
        } else {
            //Invalid adUnitId or cacheTime
            resultHandler.reply(0);
        }
    }

    /**
     * Records a native ad already handed out under usedAdId, so later lookups with the same
     * usedAdId return the same ad. The entry is stored with the current time and a cacheTime of
     * -1, and put replaces any earlier ad under that usedAdId.
     */
    public void cacheNativeUsedAd(String adUnitId, String usedAdId, UnifiedNativeAd nativeAd) {
        AdmobCacheAdModel admobCacheAdModel = new AdmobCacheAdModel(System.currentTimeMillis(), -1, nativeAd);
        if (adCacheMultipleManager != null) {
            Map<String, AdmobCacheAdModel> idAdMap = adCacheMultipleManager.getIdUsedCacheAdMap(adUnitId);
            idAdMap.put(usedAdId, admobCacheAdModel);
        }
    }

    /**
     * App-open form of the single-ad flow. The load is requested in portrait orientation with a
     * plain AdRequest.
     */
    public void cacheOpenAd(MethodCall methodCall, Activity activity, ResultHandler resultHandler){
        String adUnitId = methodCall.argument("adUnitId") != null ? methodCall.argument("adUnitId") : "";
        int cacheTime = methodCall.argument("cacheTime") != null ? methodCall.argument("cacheTime") : 0;
        Map<String, Object> targetingInfo;
        if (methodCall.argument("targetingInfo") != null) {
            targetingInfo = methodCall.argument("targetingInfo");
        } else {
            targetingInfo = new HashMap<>();
        }
        if (!TextUtils.isEmpty(adUnitId) && cacheTime != 0 && !adCacheManager.getAdIsLoading(adUnitId)) {
            if (adCacheManager.haveEffectiveCache(adUnitId)) {
                //already exist effective Cache
                resultHandler.reply(1);
            } else {
                // Failure clears the mark and replies 0. Success goes through cacheLoadedAd like
                // the other formats.
                AppOpenAd.AppOpenAdLoadCallback appOpenAdLoadCallback = new AppOpenAd.AppOpenAdLoadCallback(){
                    @Override
                    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAppOpenAdFailedToLoad(loadAdError);
                        adCacheManager.removeAdIsLoading(adUnitId);
                        resultHandler.reply(0);
                        Log.d(TAG, "onAppOpenAdFailedToLoad");
                    }

                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd appOpenAd) {
                        cacheLoadedAd(adUnitId, new AdmobCacheAdModel(System.currentTimeMillis(), cacheTime, appOpenAd), resultHandler);
                    }
                };
                AdRequest request = new AdRequest.Builder().d();
                Log.d(TAG, "AppOpenAd_cache:"+adUnitId);
                // The static load call delivers its result to the callback above.
                AppOpenAd.a(activity, adUnitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, appOpenAdLoadCallback);
                adCacheManager.putAdIsLoading(adUnitId);
            }
        } else {
            //Invalid adUnitId cacheTime or ad is loading
            resultHandler.reply(0);
        }
    }


    /**
     * Rewarded form of the single-ad flow, loaded with a plain AdRequest.
     */
    public void cacheRewardedAd(MethodCall methodCall, Activity activity, ResultHandler resultHandler) {
        String adUnitId = methodCall.argument("adUnitId") != null ? methodCall.argument("adUnitId") : "";
        int cacheTime = methodCall.argument("cacheTime") != null ? methodCall.argument("cacheTime") : 0;
        Map<String, Object> targetingInfo;
        if (methodCall.argument("targetingInfo") != null) {
            targetingInfo = methodCall.argument("targetingInfo");
        } else {
            targetingInfo = new HashMap<>();
        }
        if (!TextUtils.isEmpty(adUnitId) && cacheTime != 0 && !adCacheManager.getAdIsLoading(adUnitId)) {
            if (adCacheManager.haveEffectiveCache(adUnitId)) {
                //already exist effective Cache
                resultHandler.reply(1);
                return;
            } else {
                // This RewardedAd object itself is what gets cached once its load callback reports
                // success.
                RewardedAd rewardedAd = new RewardedAd(activity, adUnitId);

                RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                    @Override
                    public void onRewardedAdLoaded() {
                        cacheLoadedAd(adUnitId, new AdmobCacheAdModel(System.currentTimeMillis(), cacheTime, rewardedAd), resultHandler);
                    }

                    @Override
                    public void onRewardedAdFailedToLoad(int errorCode) {
                        adCacheManager.removeAdIsLoading(adUnitId);
                        resultHandler.reply(0);
                    }
                };
                AdRequest request = new AdRequest.Builder().d();
                rewardedAd.b(request, adLoadCallback);
                adCacheManager.putAdIsLoading(adUnitId);
            }
        } else {
            //Invalid adUnitId cacheTime or ad is loading
            resultHandler.reply(0);
        }
    }

    /**
     * Public form for the single cache. It removes the entry for adUnitId if it is live, and does
     * nothing for an empty id or when no live entry exists.
     */
    public void consumeAd(String adUnitId) {
        if (!TextUtils.isEmpty(adUnitId) && adCacheManager.haveEffectiveCache(adUnitId)) {
            adCacheManager.removeCache(adUnitId);
        }
    }


    /**
     * isMultiple picks which manager is asked. An empty id gives false without asking either.
     */
    public boolean existEffectiveCacheAd(String adUnitId, boolean isMultiple) {
        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }
        if (isMultiple) {
            return adCacheMultipleManager.haveEffectiveCache(adUnitId);
        }
        return adCacheManager.haveEffectiveCache(adUnitId);
    }
    /**
     * With a usedAdId, the batch manager is always asked, and under isMultiple an ad already
     * handed out under that id also counts. Without a usedAdId, isMultiple is ignored and the
     * single cache decides.
     */
    public boolean existEffectiveCacheAd(String adUnitId, boolean isMultiple, String usedAdId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }
        if (!TextUtils.isEmpty(usedAdId)) {
            if (isMultiple) {
                return adCacheMultipleManager.haveUsedCacheAd(adUnitId, usedAdId) || adCacheMultipleManager.haveEffectiveCache(adUnitId);
            }
            return adCacheMultipleManager.haveEffectiveCache(adUnitId);
        }
        return adCacheManager.haveEffectiveCache(adUnitId);
    }
    /**
     * For the batch cache this is the unused count. The single cache holds at most one ad per
     * unit, so the result there is 0 or 1.
     */
    public int fetchCacheAdNumber(String adUnitId, boolean isMultiple) {
        if (TextUtils.isEmpty(adUnitId)) {
            return 0;
        }
        if (isMultiple) {
            return adCacheMultipleManager.getNotUsedCacheQuantity(adUnitId);
        }
        return adCacheManager.haveEffectiveCache(adUnitId) ? 1 : 0;
    }

    /**
     * Returns null for an empty id or when no live entry exists. The cached entry is left in
     * place.
     */
    public AdView getCacheBannerAd(String adUnitId) {
        AdView adView = null;
        if (!TextUtils.isEmpty(adUnitId) && adCacheManager.haveEffectiveCache(adUnitId)) {
            adView = adCacheManager.getCacheAdMap().get(adUnitId).getAdView();
        }
        return adView;
    }

    /**
     * Same lookup as getCacheBannerAd, for the interstitial held in the model; the entry is not
     * removed.
     */
    public InterstitialAd getCacheInterstitialAd(String adUnitId) {
        InterstitialAd interstitial = null;
        if (!TextUtils.isEmpty(adUnitId) && adCacheManager.haveEffectiveCache(adUnitId)) {
            interstitial = adCacheManager.getCacheAdMap().get(adUnitId).getInterstitial();
        }
        return interstitial;
    }

    /**
     * Has three paths. With usedAdId and isMultiple, an ad already given to that usedAdId is
     * returned again; otherwise the first batch entry is taken, recorded under usedAdId and
     * removed. With usedAdId but not isMultiple, the first batch entry is returned and left in
     * place. Without usedAdId, the single cache entry is returned and removed.
     */
    public UnifiedNativeAd getCacheNativeAd(String adUnitId, boolean isMultiple, String usedAdId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return null;
        }
        UnifiedNativeAd unifiedNativeAd = null;
        if (!TextUtils.isEmpty(usedAdId)) {
            boolean haveCache = true;
            if (isMultiple) {
                // The used map alone is enough to pass this check, even when the batch holds no
                // live entry.
                if (!(adCacheMultipleManager.haveUsedCacheAd(adUnitId, usedAdId)
                        || adCacheMultipleManager.haveEffectiveCache(adUnitId))) {
                    haveCache = false;
                }
            } else {
                haveCache = adCacheMultipleManager.haveEffectiveCache(adUnitId);
            }
            if (haveCache) {
                if (isMultiple) {
                    AdmobCacheAdModel item = adCacheMultipleManager.getIdUsedCacheAdMap(adUnitId).get(usedAdId);
                    if (item != null) {
                        unifiedNativeAd = item.getNativeAd();
                    } else {
                        // The order of these three steps matters: the ad is read from index 0,
                        // recorded as used, and only then removed by consumeAd, which drops index
                        // 0.
                        unifiedNativeAd = adCacheMultipleManager.getCacheAdMap().get(adUnitId).get(0).getNativeAd();
                        cacheNativeUsedAd(adUnitId, usedAdId, unifiedNativeAd);
                        consumeAd(adUnitId, usedAdId);
                    }
                } else {
                    unifiedNativeAd = adCacheMultipleManager.getCacheAdMap().get(adUnitId).get(0).getNativeAd();
                }
            }
        } else {
            if (adCacheManager.haveEffectiveCache(adUnitId)) {
                unifiedNativeAd = adCacheManager.getCacheAdMap().get(adUnitId).getNativeAd();
                // usedAdId is empty on this branch, so consumeAd removes the single cache entry.
                consumeAd(adUnitId, usedAdId);
            }
        }
        return unifiedNativeAd;
    }

    /**
     * Returns the cached RewardedAd, or null for an empty id or no live entry; the entry is not
     * removed.
     */
    public RewardedAd getCacheRewardedVideoAd(String adUnitId) {
        RewardedAd rewardedAd = null;
        if (!TextUtils.isEmpty(adUnitId) && adCacheManager.haveEffectiveCache(adUnitId)) {
            rewardedAd = adCacheManager.getCacheAdMap().get(adUnitId).getRewardedAd();
        }
        return rewardedAd;
    }

}
