/*
 * Success callback for one native ad load started by AdCacheLoader. For a batch (adQuantity > 1),
 * it adds the ad to the batch cache and clears the loading mark. It then removes one entry from
 * pendingLoads, which it shares with the other loads of the batch and with the failure listener,
 * and replies the unused count once that list is empty. For a single ad, it hands off to
 * cacheLoadedAd, which caches the ad and replies 1.
 */
package io.flutter.plugins.firebaseadmob.cache;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import io.flutter.plugins.firebaseadmob.model.AdmobCacheAdModel;
import io.flutter.plugins.firebaseadmob.utils.ResultHandler;

import java.util.List;

class NativeAdLoadedListener implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    final int adQuantity;
    final AdCacheLoader adCacheLoader;
    final int cacheTime;
    final String adUnitId;
    final ResultHandler resultHandler;
    /**
     * Shared across every load of a batch; it is null on the single path.
     */
    final List pendingLoads;

    NativeAdLoadedListener(AdCacheLoader adCacheLoader, int adQuantity, ResultHandler resultHandler, int cacheTime, String adUnitId, List pendingLoads) {
        this.adCacheLoader = adCacheLoader;
        this.adQuantity = adQuantity;
        this.resultHandler = resultHandler;
        this.cacheTime = cacheTime;
        this.adUnitId = adUnitId;
        this.pendingLoads = pendingLoads;
    }

    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
        if (adQuantity > 1) {//Multiple ad
            if (adCacheLoader.adCacheMultipleManager != null) {
                AdmobCacheAdModel admobCacheAdModel = new AdmobCacheAdModel(System.currentTimeMillis(), cacheTime, unifiedNativeAd);
                adCacheLoader.adCacheMultipleManager.cacheMultipleAd(adUnitId, admobCacheAdModel);
                adCacheLoader.adCacheMultipleManager.removeAdIsLoading(adUnitId);
            }
            if (pendingLoads.size() != 0) {
                // This listener removes the last entry while the failure listener removes the
                // first. All entries are equal placeholders, so only the size matters.
                pendingLoads.remove(pendingLoads.size() - 1);
            }
            if (pendingLoads.size() == 0) {
                //all AdLoad complete
                resultHandler.reply(adCacheLoader.adCacheMultipleManager.getNotUsedCacheQuantity(adUnitId));
            }
        } else {//Single ad
            // pendingLoads may be null on the single path. The reply is always 1 here.
            adCacheLoader.cacheLoadedAd(adUnitId, new AdmobCacheAdModel(System.currentTimeMillis(), cacheTime, unifiedNativeAd), resultHandler);
        }
    }
}
