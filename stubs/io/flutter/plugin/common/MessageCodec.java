/* Stand-in for the Flutter embedding (io.flutter), which is not served: only the members this app calls. */
package io.flutter.plugin.common;

/** Arguments pass in-process as objects here, so a codec only names the encoding. */
public interface MessageCodec<T> {
}
