// Stand-in for the Flutter engine's v1 plugin registry: only the registrar that plugins use.
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {

    interface Registrar {
        Context context();

        BinaryMessenger messenger();
    }
}
