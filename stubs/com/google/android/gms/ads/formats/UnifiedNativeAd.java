// Stand-in for Google Mobile Ads' native ad (an ad service, not rebuilt): a plain ad with a
// headline, a call to action and an icon, and no media.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    /** An image asset. */
    public static class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        /** The image's drawable. */
        public Drawable a() {
            return drawable;
        }
    }

    private final String headline;
    private final String callToAction;
    private final Image icon;
    private boolean destroyed;

    public UnifiedNativeAd(Context context, String headline, String callToAction, Bitmap icon) {
        this.headline = headline;
        this.callToAction = callToAction;
        this.icon = icon == null ? null : new Image(new BitmapDrawable(context.getResources(), icon));
    }

    /** Media content; this plain ad has none. */
    public MediaContent h() {
        return null;
    }

    /** The icon. */
    public Image f() {
        return icon;
    }

    /** The headline. */
    public String e() {
        return headline;
    }

    /** The call to action. */
    public String d() {
        return callToAction;
    }

    /** Destroys the ad. */
    public void a() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
