/*
 * Exercises the ad plugin's native-ad platform view and its app-open ad flow in a Robolectric
 * activity, with the plugin attached to an engine that records every channel message. Native views
 * come from the platform view registry and are added to a FrameLayout content view. They get time
 * to settle before their child views and per-view channel events are checked. The no-fill switch
 * on AdRequest is static, so tearDown clears it after each test. The app-open tests follow load,
 * show, activity start, open and dismiss, then check what happens once the ad is used up or never
 * arrives.
 */
package io.flutter.plugins.firebaseadmob;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import example.ExampleRun;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugins.firebaseadmob.adOpen.AdOpenActivity;
import io.flutter.plugins.firebaseadmob.adOpen.AdOpenAds;
import io.flutter.plugins.firebaseadmob.cache.AdCacheMultipleManager;
import io.flutter.plugins.firebaseadmob.customView.CircleDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {
    /**
     * JUnit builds a new instance per test, so this static counter gives each test its own adKey
     * apart from entries cached by earlier tests.
     */
    private static int keys;

    private Activity activity;
    private FrameLayout screen;
    private FlutterEngine engine;
    private final String adKey = "key-" + keys++;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new FrameLayout(activity);
        activity.setContentView(screen);
        engine = new FlutterEngine(activity);
        engine.attach(new FirebaseAdMobPlugin(), activity);
    }

    @After
    public void tearDown() {
        AdRequest.setNoFill(false);
    }

    /**
     * isReuse asks for the ad cached under adKey instead of loading another; the settle period
     * lets the load and layout finish before assertions run.
     */
    private PlatformView show(int id, boolean isReuse) throws Exception {
        PlatformView view = engine.platformViewRegistry.create("plugins.flutter.io/firebase_admob/ad_dialog_view",
                activity, id, Map.of("adUnitId", "native", "adKey", adKey, "isReuse", isReuse));
        screen.addView(view.getView());
        ExampleRun.settle(300);
        return view;
    }

    /**
     * Each native view reports on a channel suffixed with its view id, such as
     * "plugins.flutter.io/firebase_admob_1" for id 1.
     */
    private boolean sent(String channel, String method) {
        return engine.events.stream().anyMatch(e -> e.channel.equals(channel) && e.call.method.equals(method));
    }

    @Test
    public void nativeAdViewShowsTheAdAndSharesItByKey() throws Exception {
        PlatformView first = show(1, false);
        View adView = first.getView();
        ImageView icon = adView.findViewById(R.id.iv_icon);
        assertEquals("Ad native", ((TextView) adView.findViewById(R.id.tv_ad)).getText().toString());
        assertEquals("Install >>", ((TextView) adView.findViewById(R.id.tv_detail)).getText().toString());
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertTrue(icon.getDrawable() instanceof CircleDrawable);
        assertEquals(View.GONE, adView.findViewById(R.id.media_view).getVisibility());
        assertTrue(sent("plugins.flutter.io/firebase_admob_1", "loaded"));
        // The ad the first view shows is looked up in the multiple-ad cache under unit "native"
        // and this test's adKey, to compare with what the reusing view gets.
        UnifiedNativeAd ad = AdCacheMultipleManager.getInstance().getIdUsedCacheAdMap("native").get(adKey).getNativeAd();

        PlatformView second = show(2, true);
        View secondView = second.getView();
        assertEquals("Ad native", ((TextView) secondView.findViewById(R.id.tv_ad)).getText().toString());
        assertEquals(View.VISIBLE, secondView.findViewById(R.id.iv_icon).getVisibility());
        assertTrue(sent("plugins.flutter.io/firebase_admob_2", "loaded"));
        assertSame(ad, AdCacheMultipleManager.getInstance().getIdUsedCacheAdMap("native").get(adKey).getNativeAd());
        // Disposing the reusing view leaves the ad alive; disposing the first view, which loaded
        // it, destroys it.
        second.dispose();
        assertFalse(ad.isDestroyed());
        first.dispose();
        assertTrue(ad.isDestroyed());
    }

    @Test
    public void nativeAdViewReportsNoFill() throws Exception {
        AdRequest.setNoFill(true);
        show(3, false);
        // Under no fill, the view's channel gets loadError and never loaded.
        assertTrue(sent("plugins.flutter.io/firebase_admob_3", "loadError"));
        assertFalse(sent("plugins.flutter.io/firebase_admob_3", "loaded"));
    }

    @Test
    public void appOpenAdIsShownOnceAndClosed() throws Exception {
        ExampleRun.await(engine.call(FirebaseAdMobPluginTest.CHANNEL, "loadOpenAd", Map.of("id", 5, "adUnitId", "open")));
        ExampleRun.settle(100);
        assertTrue(sent(FirebaseAdMobPluginTest.CHANNEL, "onAdLoaded"));
        // showOpenAd replies true and asks the host activity to start an activity, whose intent is
        // captured next.
        assertEquals(true, ExampleRun.await(engine.call(FirebaseAdMobPluginTest.CHANNEL, "showOpenAd", Map.of("id", 5))).value);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // AdOpenActivity is built from the captured intent, and then shows the loaded ad and
        // reports onAdOpened.
        ActivityController<AdOpenActivity> controller = Robolectric.buildActivity(AdOpenActivity.class, intent).setup();
        assertNotNull(AppOpenAd.getShown());
        assertTrue(sent(FirebaseAdMobPluginTest.CHANNEL, "onAdOpened"));
        // Dismissing the shown ad finishes the activity and sends onAdClosed.
        AppOpenAd.dismissShown();
        assertTrue(controller.get().isFinishing());
        assertTrue(sent(FirebaseAdMobPluginTest.CHANNEL, "onAdClosed"));

        // The ad is used up, so a second show starts nothing. An AdOpenActivity opened without the
        // plugin's intent finishes itself at once.
        engine.call(FirebaseAdMobPluginTest.CHANNEL, "showOpenAd", Map.of("id", 5));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(Robolectric.buildActivity(AdOpenActivity.class).setup().get().isFinishing());
    }

    @Test
    public void appOpenAdNoFill() throws Exception {
        AdRequest.setNoFill(true);
        engine.call(FirebaseAdMobPluginTest.CHANNEL, "loadOpenAd", Map.of("id", 6, "adUnitId", "open"));
        ExampleRun.settle(100);
        // The failure is the last recorded event and carries back request id 6 with error code 3.
        FlutterEngine.Event failed = engine.events.get(engine.events.size() - 1);
        assertEquals("onAdFailedToLoad", failed.call.method);
        assertEquals(Map.of("id", 6, "errorCode", 3), failed.call.arguments);
        engine.call(FirebaseAdMobPluginTest.CHANNEL, "showOpenAd", Map.of("id", 6));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An AdOpenAds built directly on the same channel name shows two things: a failed load
        // leaves it unavailable, and a later load once fill returns makes it available.
        AdOpenAds ad = new AdOpenAds(7, activity, new MethodChannel(engine, FirebaseAdMobPluginTest.CHANNEL));
        ad.load("open", Map.of());
        ExampleRun.settle(100);
        assertFalse(ad.isAdAvailable());
        AdRequest.setNoFill(false);
        ad.load("open", Map.of());
        ExampleRun.settle(100);
        assertTrue(ad.isAdAvailable());
    }
}
