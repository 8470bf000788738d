package io.flutter.plugins.firebaseadmob.cache;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import io.flutter.plugins.firebaseadmob.utils.ResultHandler;

import java.util.List;

/**
 * For adQuantity > 1, pendingLoads is shared with the other loads of the same batch and with
 * NativeAdLoadedListener. Each finished load removes one entry, and the reply is sent once it is
 * empty. The reply carries the unused count, so failures only lower the number reported.
 */
class NativeAdLoadFailureListener extends AdListener {

    final int adQuantity;
    final AdCacheLoader adCacheLoader;
    final String adUnitId;
    final ResultHandler resultHandler;
    final List pendingLoads;

    NativeAdLoadFailureListener(AdCacheLoader adCacheLoader, int adQuantity, String adUnitId, List pendingLoads, ResultHandler resultHandler) {
        this.adCacheLoader = adCacheLoader;
        this.adQuantity = adQuantity;
        this.adUnitId = adUnitId;
        this.pendingLoads = pendingLoads;
        this.resultHandler = resultHandler;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        Log.e("AdCacheLoader", "PreLoad NativeAd failed:"+ loadAdError.a() + ", :" + loadAdError.c());

        if (adQuantity > 1) {
            adCacheLoader.adCacheMultipleManager.removeAdIsLoading(adUnitId);
            // The size check keeps surplus callbacks from throwing IndexOutOfBoundsException.
            if (pendingLoads.size() != 0) {
                pendingLoads.remove(0);
            }
            if (pendingLoads.size() == 0) {//all AdLoad complete
                resultHandler.reply(adCacheLoader.adCacheMultipleManager.getNotUsedCacheQuantity(adUnitId));
            }
        } else {
            // pendingLoads may be null on the single path, so it is not touched.
            adCacheLoader.adCacheManager.removeAdIsLoading(adUnitId);

            resultHandler.reply(0);
        }
    }

}
