// Stand-in for the Flutter engine's PlatformViewFactory; arguments arrive as they are, no codec.
package io.flutter.plugin.platform;

import android.content.Context;

public abstract class PlatformViewFactory {
    public abstract PlatformView create(Context context, int viewId, Object args);
}
