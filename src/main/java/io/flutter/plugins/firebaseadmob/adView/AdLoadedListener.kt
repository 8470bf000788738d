package io.flutter.plugins.firebaseadmob.adView

import com.google.android.gms.ads.formats.UnifiedNativeAd

import io.flutter.plugins.firebaseadmob.cache.AdCacheLoader

/**
 * Built with the target view and cache loader for each loaded native ad.
 */
class AdLoadedListener constructor(private val adDialogView: AdDialogView, private val adCacheLoader: AdCacheLoader) : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener{
    override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd?) {

    }
}
