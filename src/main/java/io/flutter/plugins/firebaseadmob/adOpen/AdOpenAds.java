/*
 * Loads one app-open ad and hands it to a separate activity for display. load stores the loaded ad
 * in a static field with its load time and updates the inherited status. show starts
 * AdOpenActivity only when no ad is showing, the status is LOADED and an ad is held. The static
 * ad, channel and id are reached from elsewhere in the package through the static getters, so they
 * reflect the most recently constructed instance and the last successful load.
 */
package io.flutter.plugins.firebaseadmob.adOpen;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebaseadmob.adView.MobileAd;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AdOpenAds extends MobileAd {

    private static final String TAG = "AdOpenAds";

    /**
     * Static so package code can reach it without an instance; set by the load callback, cleared
     * on failure and by getAppOpenAd.
     */
    private static AppOpenAd appOpenAd;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;

    private static MethodChannel openChannel;
    private static int openId;
    protected static boolean isShowingAd = false;
    /**
     * Milliseconds since the epoch at the last successful load; zero before any load, which makes
     * the age check in isAdAvailable fail.
     */
    private long loadTime = 0;

    public AdOpenAds(int id, Activity activity, MethodChannel channel) {
        super(id, activity, channel);
        openChannel = channel;
        openId = id;
    }

    /**
     * Hands over the ad and clears the field, so a second call returns null until another load
     * succeeds.
     */
    static AppOpenAd getAppOpenAd() {
        AppOpenAd res = appOpenAd;
        appOpenAd = null;
        return res;
    }

    /**
     * extras are read as key/value pairs, so ("reason", 3) adds "reason"→3 beside "id"; an odd
     * count throws on the missing value.
     */
    static Map<String, Object> getArgumentsMap(Object... extras) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", openId);
        for (int i = 0; i < extras.length; i+=2) {
            map.put(extras[i].toString(), extras[i+1]);
        }
        return map;
    }

    static MethodChannel getChannel() {
        return openChannel;
    }

    /**
     * Example: numHours 4 gives 14,400,000 ms, so an ad loaded 3 hours ago passes and one loaded
     * exactly 4 hours ago does not.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    public boolean isAdAvailable() {
        return (appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4));
    }

    @Override
    public void load(String unitId, Map<String, Object> args) {

        // Calls while a request is in flight are ignored; LOADED or FAILED allow a fresh request.
        if (status == Status.LOADING) {
            return;
        }

        Log.d(TAG, "AdOpenAds_startLoad");

        status = Status.LOADING;

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {

                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        // Kept with its load time for isAdAvailable and show.
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();
                        status = Status.LOADED;
                        onAdLoaded();
                        Log.d(TAG, "AdOpenAds_onAppOpenAdLoaded");
                    }

                    @Override
                    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAppOpenAdFailedToLoad(loadAdError);
                        // Dropping any earlier ad makes isAdAvailable and show refuse until a
                        // later load succeeds.
                        appOpenAd = null;
                        status = Status.FAILED;
                        onAdFailedToLoad(loadAdError.a());
                        Log.d(TAG, "AdOpenAds_onAppOpenAdFailedToLoad");
                    }
                };
        AdRequest request = new AdRequest.Builder().d();
        AppOpenAd.a(activity, unitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    @Override
    public void show() {

        // If any check fails the call does nothing and reports nothing back.
        if(!isShowingAd && status == Status.LOADED && appOpenAd != null) {
            Intent intent = new Intent(activity, AdOpenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }
}
