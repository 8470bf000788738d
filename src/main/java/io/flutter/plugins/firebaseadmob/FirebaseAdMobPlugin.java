/*
 * Puts one handler on the "plugins.flutter.io/firebase_admob" channel and registers a factory for
 * the ad dialog platform view, both when the engine attaches. The activity binding callbacks keep
 * the current activity in a field. Method calls and new views read that field at the moment they
 * run. Calls that cache an ad or ask about the cache are passed to the AdCacheLoader singleton.
 * App-open ads are created here, kept by their Dart id, and shown later by that id.
 */
package io.flutter.plugins.firebaseadmob;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugins.firebaseadmob.adOpen.AdOpenAds;
import io.flutter.plugins.firebaseadmob.adView.AdDialogView;
import io.flutter.plugins.firebaseadmob.adView.MobileAd;
import io.flutter.plugins.firebaseadmob.cache.AdCacheLoader;
import io.flutter.plugins.firebaseadmob.utils.ResultHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The start of the ad plugin on "plugins.flutter.io/firebase_admob": ad caching and app-open ads
 * by method, and the native ad view as a platform view.
 */
public class FirebaseAdMobPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    /**
     * Set in onAttachedToEngine; app-open ads get this same channel, so their events reach Dart on
     * it.
     */
    private MethodChannel channel;
    /**
     * Null between a detach and the next attach or reattach; calls and views made then receive
     * null.
     */
    private Activity activity;
    /**
     * App-open ads by their Dart id, filled by loadOpenAd and read by showOpenAd.
     */
    private final Map<Integer, MobileAd> ads = new HashMap<>();

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        BinaryMessenger messenger = binding.getBinaryMessenger();
        channel = new MethodChannel(messenger, "plugins.flutter.io/firebase_admob");
        channel.setMethodCallHandler(this);
        binding.getPlatformViewRegistry().registerViewFactory("plugins.flutter.io/firebase_admob/ad_dialog_view",
                new PlatformViewFactory() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public PlatformView create(Context context, int viewId, Object args) {
                        // Reads the activity field when the view is created, not when the factory
                        // was registered.
                        return new AdDialogView(activity, messenger, viewId, (Map<String, Object>) args);
                    }
                });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the method handler is removed; the view factory and the stored ads stay as they
        // are.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // A single loader instance, so cached ads outlive any one call.
        AdCacheLoader loader = AdCacheLoader.getInstance();
        String adUnitId = call.argument("adUnitId");
        // True only when the argument is exactly Boolean true; a missing or null flag selects the
        // single-ad cache.
        boolean isMultiple = Boolean.TRUE.equals(call.argument("isMultiple"));
        switch (call.method) {
            case "cacheBannerAd":
                // ResultHandler posts the reply to the main thread, so the loader may answer from
                // any thread.
                loader.cacheBannerAd(call, activity, new ResultHandler(result));
                break;
            case "cacheInterstitialAd":
                loader.cacheInterstitialAd(call, activity, new ResultHandler(result));
                break;
            case "cacheNativeAd":
                loader.cacheNativeAd(call, activity, new ResultHandler(result));
                break;
            case "cacheOpenAd":
                loader.cacheOpenAd(call, activity, new ResultHandler(result));
                break;
            case "cacheRewardedAd":
                loader.cacheRewardedAd(call, activity, new ResultHandler(result));
                break;
            case "existEffectiveCacheAd":
                result.success(loader.existEffectiveCacheAd(adUnitId, isMultiple, call.argument("usedAdId")));
                break;
            case "fetchCacheAdNumber":
                result.success(loader.fetchCacheAdNumber(adUnitId, isMultiple));
                break;
            case "consumeAd":
                loader.consumeAd(adUnitId);
                result.success(null);
                break;
            case "loadOpenAd": {
                // Unboxed to int, so a call without an id throws before any ad is made.
                int id = call.argument("id");
                MobileAd ad = new AdOpenAds(id, activity, channel);
                // Loading again with an id that is already in use replaces the earlier ad under
                // that id.
                ads.put(id, ad);
                // The whole argument map, adUnitId and id included, is passed as the targeting
                // info.
                ad.load(adUnitId, (Map<String, Object>) call.arguments);
                // Answers as soon as loading starts; whether the load succeeded reaches Dart later
                // as an onAdLoaded or onAdFailedToLoad call.
                result.success(true);
                break;
            }
            case "showOpenAd": {
                MobileAd ad = ads.get(call.<Integer>argument("id"));
                if (ad != null) {
                    ad.show();
                }
                // False tells Dart that no ad was stored under that id, so nothing was shown.
                result.success(ad != null);
                break;
            }
            default:
                result.notImplemented();
        }
    }
}
