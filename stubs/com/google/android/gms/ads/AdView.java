// Stand-in for Google Mobile Ads' banner view (an ad service, not rebuilt).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Loads a banner. */
    public void b(AdRequest request) {
        request.answer(adListener::onAdLoaded, adListener::onAdFailedToLoad);
    }
}
