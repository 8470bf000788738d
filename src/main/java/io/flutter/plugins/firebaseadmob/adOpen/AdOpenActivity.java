/*
 * Shows the app-open ad that AdOpenAds holds, from an activity of its own. When the ad is shown
 * and when it is dismissed, it tells Dart on the channel AdOpenAds keeps, using AdOpenAds'
 * argument map. It finishes itself after dismissal, or at once if there is no ad.
 */
package io.flutter.plugins.firebaseadmob.adOpen;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Shows the loaded app-open ad once and finishes when it is dismissed, or at once without one.
 */
public class AdOpenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppOpenAd appOpenAd = AdOpenAds.getAppOpenAd();
        if (appOpenAd == null) {
            // Without an ad, finishing at once keeps an empty screen from staying up.
            finish();
            return;
        }
        // Set before show and cleared only on dismissal, so the flag stays true for as long as the
        // ad is on screen.
        AdOpenAds.isShowingAd = true;
        appOpenAd.show(this, new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                AdOpenAds.getChannel().invokeMethod("onAdOpened", AdOpenAds.getArgumentsMap());
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                AdOpenAds.isShowingAd = false;
                AdOpenAds.getChannel().invokeMethod("onAdClosed", AdOpenAds.getArgumentsMap());
                // onAdClosed is sent before this activity finishes.
                finish();
            }
        });
    }
}
