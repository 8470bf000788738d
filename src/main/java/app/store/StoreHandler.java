package app.store;

import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Opens this app's page in one store. registerWith keeps the registrar and puts a StorePlugin on
 * the "app_store" channel, which picks the handler for the installed store on every call.
 */
abstract class StoreHandler implements MethodChannel.MethodCallHandler {

    static PluginRegistry.Registrar registrar;

    private final String pageUri;
    private final String storePackage;

    StoreHandler(String pageUri, String storePackage) {
        this.pageUri = pageUri;
        this.storePackage = storePackage;
    }

    static void registerWith(PluginRegistry.Registrar registrar) {
        StoreHandler.registrar = registrar;
        new MethodChannel(registrar.messenger(), "app_store").setMethodCallHandler(new StorePlugin());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"openStore".equals(call.method)) {
            result.notImplemented();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUri + registrar.context().getPackageName()));
        intent.setPackage(storePackage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        registrar.context().startActivity(intent);
        result.success(true);
    }
}
