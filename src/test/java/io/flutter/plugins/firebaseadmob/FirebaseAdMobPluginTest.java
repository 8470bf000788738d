/*
 * Exercises the ad plugin's caching methods on the shared channel and cross-checks the replies
 * against the AdCacheLoader singleton. Cache calls reply with a count of cached ads, and 0 marks a
 * refused, duplicate or failed load. existEffectiveCacheAd and fetchCacheAdNumber read the same
 * cache, and taking a native ad from the loader removes it. Native ads can be cached several at a
 * time and bound to a used id. Each test uses fresh unit ids, and tearDown clears the static
 * no-fill switch.
 */
package io.flutter.plugins.firebaseadmob;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import example.ExampleRun;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.firebaseadmob.cache.AdCacheLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAdMobPluginTest {
    /**
     * Package-private so AdViewsTest uses the same channel name.
     */
    static final String CHANNEL = "plugins.flutter.io/firebase_admob";
    private static int units;

    private FlutterEngine engine;
    private final AdCacheLoader loader = AdCacheLoader.getInstance();
    /** A fresh ad unit for each test, as the caches live as long as the process. */
    private final String unit = "unit-" + units++;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new FlutterEngine(activity);
        engine.attach(new FirebaseAdMobPlugin(), activity);
    }

    @After
    public void tearDown() {
        AdRequest.setNoFill(false);
    }

    /**
     * Blocks for the reply and returns its value, an Integer count or a Boolean depending on the
     * method.
     */
    private Object call(String method, Map<String, Object> arguments) throws Exception {
        return ExampleRun.await(engine.call(CHANNEL, method, arguments)).value;
    }

    private Map<String, Object> ad(String adUnitId, int cacheTime) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("adUnitId", adUnitId);
        arguments.put("cacheTime", cacheTime);
        arguments.put("targetingInfo", new HashMap<>(Map.of("keywords", List.of("news"), "contentUrl", "https://example.com")));
        return arguments;
    }

    private Map<String, Object> query(boolean multiple, String usedAdId) {
        Map<String, Object> arguments = ad(unit, 0);
        arguments.put("isMultiple", multiple);
        arguments.put("usedAdId", usedAdId);
        return arguments;
    }

    @Test
    public void eachAdKindIsCachedAndHandedOut() throws Exception {
        String[] methods = {"cacheBannerAd", "cacheInterstitialAd", "cacheNativeAd", "cacheOpenAd", "cacheRewardedAd"};
        for (String method : methods) {
            String adUnitId = unit + method;
            // A repeat cache call for a unit that already holds a live ad still replies 1.
            assertEquals(method, 1, call(method, ad(adUnitId, 60000)));
            assertEquals(method, true, call("existEffectiveCacheAd", Map.of("adUnitId", adUnitId, "isMultiple", false)));
            assertEquals(method, 1, call(method, ad(adUnitId, 60000)));
        }
        assertNotNull(loader.getCacheBannerAd(unit + "cacheBannerAd"));
        assertNotNull(loader.getCacheInterstitialAd(unit + "cacheInterstitialAd"));
        assertNotNull(loader.getCacheRewardedVideoAd(unit + "cacheRewardedAd"));
        // Taking the native ad with isMultiple false and an empty used id removes it, so the unit
        // has no effective cached ad left.
        assertNotNull(loader.getCacheNativeAd(unit + "cacheNativeAd", false, ""));
        assertFalse(loader.existEffectiveCacheAd(unit + "cacheNativeAd", false));
    }

    @Test
    public void badArgumentsPendingLoadsAndNoFillReplyZero() throws Exception {
        // An empty ad unit id and a cacheTime of 0 are both refused with 0.
        assertEquals(0, call("cacheBannerAd", ad("", 60000)));
        assertEquals(0, call("cacheInterstitialAd", ad(unit, 0)));
        // The first banner request is left pending while a second for the same unit arrives. The
        // duplicate gets 0 and the first still completes with 1.
        FlutterEngine.Reply first = engine.call(CHANNEL, "cacheBannerAd", ad(unit, 60000));
        assertEquals(0, call("cacheBannerAd", ad(unit, 60000)));
        assertEquals(1, ExampleRun.await(first).value);

        AdRequest.setNoFill(true);
        for (String method : new String[]{"cacheInterstitialAd", "cacheNativeAd", "cacheOpenAd", "cacheRewardedAd"}) {
            assertEquals(method, 0, call(method, ad(unit + method, 60000)));
        }
        AdRequest.setNoFill(false);
        // After no fill ends, the rewarded unit that just failed now loads and replies 1, so a
        // failure does not block a retry.
        assertEquals(1, call("cacheRewardedAd", ad(unit + "cacheRewardedAd", 60000)));
    }

    @Test
    public void severalNativeAdsAndUsedIdBinding() throws Exception {
        Map<String, Object> three = ad(unit, 60000);
        three.put("adQuantity", 3);
        // Two requests for three native ads go out before either finishes. Awaiting the first
        // gives 3, and the cache then holds 3.
        FlutterEngine.Reply first = engine.call(CHANNEL, "cacheNativeAd", three);
        engine.call(CHANNEL, "cacheNativeAd", three);
        assertEquals(3, ExampleRun.await(first).value);
        assertEquals(3, call("fetchCacheAdNumber", query(true, null)));
        assertEquals(3, call("cacheNativeAd", three));
        Map<String, Object> two = ad(unit, 60000);
        two.put("adQuantity", 2);
        // Asking for two when three are cached replies 3, because the reply is the cached count,
        // not the quantity requested.
        assertEquals(3, call("cacheNativeAd", two));

        // Used id "home" gets the same ad each time, while "feed" gets a different one. The two
        // taken ads leave 1 counted for the unit, and "home" still finds an effective ad.
        UnifiedNativeAd bound = loader.getCacheNativeAd(unit, true, "home");
        assertSame(bound, loader.getCacheNativeAd(unit, true, "home"));
        assertNotEquals(bound, loader.getCacheNativeAd(unit, true, "feed"));
        assertEquals(1, call("fetchCacheAdNumber", query(true, null)));
        assertEquals(true, call("existEffectiveCacheAd", query(true, "home")));

        AdRequest.setNoFill(true);
        Map<String, Object> five = ad(unit + "b", 60000);
        five.put("adQuantity", 5);
        // A no-fill batch of five on a new unit replies 0.
        assertEquals(0, call("cacheNativeAd", five));
    }

    @Test
    public void expiredAndConsumedAdsNoLongerCount() throws Exception {
        // A cacheTime of 50 followed by a 100 ms sleep lets the ad expire. Afterwards it is
        // neither effective nor returned by the getter.
        assertEquals(1, call("cacheInterstitialAd", ad(unit, 50)));
        Thread.sleep(100);
        assertEquals(false, call("existEffectiveCacheAd", query(false, null)));
        assertNull(loader.getCacheInterstitialAd(unit));

        assertEquals(1, call("cacheInterstitialAd", ad(unit, 60000)));
        assertEquals(1, call("fetchCacheAdNumber", query(false, null)));
        // consumeAd takes the single cached interstitial, so the count drops from 1 to 0.
        call("consumeAd", ad(unit, 0));
        assertEquals(0, call("fetchCacheAdNumber", query(false, null)));
        assertEquals(false, call("existEffectiveCacheAd", ad("", 0)));
        assertTrue(engine.call(CHANNEL, "unknown", null).notImplemented);
    }
}
