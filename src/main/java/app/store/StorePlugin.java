/*
 * Routes store-related channel calls to a handler for Google Play when com.android.vending is
 * installed, otherwise to one for the Amazon Appstore when com.amazon.venezia is, and answers
 * notImplemented when neither is present.
 */
package app.store;

import android.content.Context;
import android.content.pm.PackageManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class StorePlugin implements MethodChannel.MethodCallHandler {


    /**
     * Set only by register; onMethodCall reads its context, so register must run before any call
     * arrives.
     */
    private static PluginRegistry.Registrar registrar;

    /**
     * Static and replaced each time a StorePlugin is constructed, so onMethodCall uses whichever
     * pair was created last.
     */
    static PlayStoreHandler playHandler;
    static AmazonStoreHandler amazonHandler;

    StorePlugin(){
        playHandler = new PlayStoreHandler();
        amazonHandler = new AmazonStoreHandler();
    }
    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which is turned into
     * false.
     */
    public static final boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    // Google Play takes precedence over the Amazon Appstore when both are installed.
    public static void register(PluginRegistry.Registrar registrar) {
        StorePlugin.registrar = registrar;
        if (isPackageInstalled(registrar.context(), "com.android.vending")) {
            PlayStoreHandler.registerWith(registrar);
        } else if(isPackageInstalled(registrar.context(), "com.amazon.venezia")){
            AmazonStoreHandler.registerWith(registrar);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The installed stores are checked again on every call rather than remembered from
        // register.
        if (isPackageInstalled(registrar.context(), "com.android.vending")) {
            playHandler.onMethodCall(call, result);
        } else if(isPackageInstalled(registrar.context(), "com.amazon.venezia")){
            amazonHandler.onMethodCall(call, result);
        } else {
            result.notImplemented();
        }
    }
}
