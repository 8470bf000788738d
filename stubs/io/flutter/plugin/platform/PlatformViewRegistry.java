// Stand-in for the Flutter engine's registry of platform view factories, by view type.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** What the engine does when Dart asks for a view of a registered type. */
    public PlatformView create(String viewTypeId, Context context, int viewId, Object args) {
        return factories.get(viewTypeId).create(context, viewId, args);
    }
}
