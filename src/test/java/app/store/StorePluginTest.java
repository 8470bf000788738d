/*
 * Checks which store page the "app_store" channel opens. It installs package names into
 * Robolectric's package manager, registers the plugin, calls a method with null arguments, and
 * then inspects the next activity the application was asked to start.
 */
package app.store;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorePluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FlutterEngine engine = new FlutterEngine(app);

    /**
     * Packages are installed before register and the call, so the store list is in place whenever
     * the plugin reads it.
     */
    private FlutterEngine.Reply call(String method, String... installedStores) {
        for (String store : installedStores) {
            PackageInfo info = new PackageInfo();
            info.packageName = store;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        StorePlugin.register(engine.registrar());
        return engine.call("app_store", method, null);
    }

    /**
     * An opened store page is a VIEW intent. Its data is the page prefix plus this app's package
     * name, it targets the store's package, and it carries FLAG_ACTIVITY_NEW_TASK.
     */
    private void assertOpened(String page, String store) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(page + app.getPackageName(), intent.getDataString());
        assertEquals(store, intent.getPackage());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void playWinsOverAmazon() {
        // Amazon's store is installed first, yet the Play page opens, so the choice does not
        // follow install order.
        assertEquals(true, call("openStore", "com.amazon.venezia", "com.android.vending").value);
        assertOpened("market://details?id=", "com.android.vending");
    }

    @Test
    public void amazonAlone() {
        assertEquals(true, call("openStore", "com.amazon.venezia").value);
        assertOpened("amzn://apps/android?p=", "com.amazon.venezia");
    }

    @Test
    public void noStoreNoChannel() {
        // With neither store installed, the call is answered as not implemented and nothing is
        // started.
        assertTrue(call("openStore").notImplemented);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        assertTrue(call("rate", "com.android.vending").notImplemented);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
