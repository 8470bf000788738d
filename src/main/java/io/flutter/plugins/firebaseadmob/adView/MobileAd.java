/*
 * Base for ads that Dart refers to by an integer id. Subclasses load and show. The two report
 * methods send the outcome of a load to Dart as "onAdLoaded" or "onAdFailedToLoad", with the id so
 * that Dart can match the event to its ad.
 */
package io.flutter.plugins.firebaseadmob.adView;

import android.app.Activity;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * An ad that Dart addresses by id; its load results go back on the plugin's channel.
 */
public abstract class MobileAd {
    public enum Status {
        CREATED,
        LOADING,
        FAILED,
        LOADED,
    }

    protected final int id;
    protected final Activity activity;
    protected final MethodChannel channel;
    /**
     * Every ad starts as CREATED.
     */
    protected Status status = Status.CREATED;

    public MobileAd(int id, Activity activity, MethodChannel channel) {
        this.id = id;
        this.activity = activity;
        this.channel = channel;
    }

    public abstract void load(String adUnitId, Map<String, Object> targetingInfo);

    public abstract void show();

    /**
     * Sends only the id.
     */
    protected void onAdLoaded() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("id", id);
        channel.invokeMethod("onAdLoaded", arguments);
    }

    /**
     * Sends the id and the error code it is given.
     */
    protected void onAdFailedToLoad(int errorCode) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("id", id);
        arguments.put("errorCode", errorCode);
        channel.invokeMethod("onAdFailedToLoad", arguments);
    }
}
