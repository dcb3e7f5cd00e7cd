/* Stand-in for the Flutter embedding (io.flutter), which is not served: only the members this app calls. */
package io.flutter.plugin.common;

/** Carries method calls between the host and the app's channels, in-process. */
public interface BinaryMessenger {
    /** Registers (or with null removes) the app-side handler of a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call the app sends towards Dart; reply may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
