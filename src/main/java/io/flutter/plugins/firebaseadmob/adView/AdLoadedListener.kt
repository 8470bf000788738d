package io.flutter.plugins.firebaseadmob.adView

import com.google.android.gms.ads.formats.UnifiedNativeAd

import io.flutter.plugins.firebaseadmob.cache.AdCacheLoader

/**
 * Built with the target view and cache loader for each loaded native ad.
 */
class AdLoadedListener constructor(private val adDialogView: AdDialogView, private val adCacheLoader: AdCacheLoader) : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener{
    /**
     * Binds the ad to the view's adKey, when it is set, so later views with that key show it too.
     */
    override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd?) {
        if (adDialogView.adKey.isNotEmpty()) {
            adCacheLoader.cacheNativeUsedAd(adDialogView.adUnitId, adDialogView.adKey, ad)
        }
        adDialogView.nativeAd = ad
        adDialogView.displayNativeAd()
    }
}
