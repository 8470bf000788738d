// Stand-in for Google Mobile Ads' native ad loader (an ad service, not rebuilt): a load gives a
// plain native ad with a headline, a call to action and an icon.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final Builder builder;

    AdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * Unlike the real loader, which fetches ads over the network, this builds one fixed ad:
     * headline "Ad " plus the unit id, "Install", and a solid 48-pixel icon.
     */
    public void loadAd(AdRequest request) {
        request.answer(() -> {
            Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            icon.eraseColor(Color.rgb(33, 150, 243));
            builder.loadedListener.onUnifiedNativeAdLoaded(
                    new UnifiedNativeAd(builder.context, "Ad " + builder.adUnitId, "Install", icon));
        }, builder.adListener::onAdFailedToLoad);
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            loadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
