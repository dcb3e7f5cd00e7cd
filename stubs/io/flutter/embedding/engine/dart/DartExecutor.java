/* Stand-in for the Flutter embedding (io.flutter), which is not served: only the members this app calls. */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the Dart side in-process: the host calls any registered channel with {@link #call}, and
 * every call the app sends towards Dart is kept in {@link #getSentToDart}.
 */
public class DartExecutor implements BinaryMessenger {
    /** A call the app sent towards Dart. */
    public static final class Message {
        public final String channel;
        public final MethodCall call;

        Message(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }

        @Override
        public String toString() {
            return channel + " " + call;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final List<Message> sentToDart = new CopyOnWriteArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        sentToDart.add(new Message(channel, call));
    }

    /** Calls a channel as Dart would; false when no handler is registered on it. */
    public boolean call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return false;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            // As Flutter's channel does: a handler that throws answers with an error.
            result.error("error", e.getMessage(), null);
        }
        return true;
    }

    /** The channels that have a handler. */
    public Set<String> getChannels() {
        return handlers.keySet();
    }

    public List<Message> getSentToDart() {
        return sentToDart;
    }
}
