// Stand-in for the Flutter engine's BinaryMessenger (the engine is the host program and is not
// served). Messages pass as MethodCall objects and plain maps, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** A plugin's handler for calls from Dart on a channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from a plugin to Dart on a channel. */
    void send(String channel, MethodCall call);
}
