// Stand-in for the Flutter engine (the host program, not served): it routes calls between the
// Dart side (the example, the tests) and the plugins, keeps each call a plugin sends to Dart, and
// attaches plugins as the engine does. Like the engine's standard codec, it refuses to send a value
// Dart can't receive.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterEngine implements BinaryMessenger {

    /** A call that a plugin sent to Dart. */
    public static final class Event {
        public final String channel;
        public final MethodCall call;

        Event(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }

        @Override
        public String toString() {
            return channel + " " + call.method + " " + call.arguments;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final Context context;

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        encodable(call.arguments);
        events.add(new Event(channel, call));
    }

    /** Throws for a value that the standard codec can't write. */
    static void encodable(Object value) {
        if (value instanceof List) {
            ((List<?>) value).forEach(FlutterEngine::encodable);
        } else if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((key, item) -> {
                encodable(key);
                encodable(item);
            });
        } else if (!(value == null || value instanceof Boolean || value instanceof Number || value instanceof String
                || value instanceof byte[] || value instanceof int[] || value instanceof long[] || value instanceof double[]
                || value instanceof float[])) {
            throw new IllegalArgumentException("Unsupported value: " + value);
        }
    }

    /** The reply Dart awaits for one call. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile Object value;
        public volatile String errorCode;
        public volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            encodable(result);
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            return !done ? "(no reply)" : notImplemented ? "notImplemented" : errorCode != null ? "error " + errorCode : String.valueOf(value);
        }
    }

    /** A call from Dart; with no handler on the channel it is not implemented. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** onAttachedToEngine, then onAttachedToActivity. */
    public <P extends FlutterPlugin & ActivityAware> void attach(P plugin, Activity activity) {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, this, platformViewRegistry));
        plugin.onAttachedToActivity(() -> activity);
    }

    /** The registrar a v1 plugin registers with. */
    public PluginRegistry.Registrar registrar() {
        return new PluginRegistry.Registrar() {
            @Override
            public Context context() {
                return context;
            }

            @Override
            public BinaryMessenger messenger() {
                return FlutterEngine.this;
            }
        };
    }
}
