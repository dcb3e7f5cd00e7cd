/*
 * Defines what every player plug-in provides: four parts (adaptive streaming, DRM, network and
 * QoE) reached through getters, a Configuration and a SharedData store, and listeners that carry
 * errors, QoE alerts and script-update requests back to the player. The player calls prepare and
 * hears back through a PreparationListener. openSession, closeSession and renewAuthentication
 * surround playback. BaseNativePlugin keeps the stores and the listeners, and posts each listener
 * call to the Handler given to setEventHandler when there is one. The nested value classes carry
 * data between the player and the parts.
 */
package ini.dcm.mediaplayer.plugin;

import android.os.Handler;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import ini.dcm.mediaplayer.ibis.QoEManager;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A player plug-in: adaptive streaming, network, DRM and QoE parts, a shared configuration and
 * shared data. JavaPlugin is the built-in one, JsPlugin runs scripts.
 */
public interface NativePlugin {
    /**
     * Each getter hands out one part. PluginUpdateManager's set-up names the same four kinds as
     * adaptivestreaming, drm, network and qoe.
     */
    AdaptivePlugin getAdaptivePlugin();
    DRMPlugin getDrmPlugin();
    NetworkPlugin getNetworkPlugin();
    QOEPlugin getQOEPlugin();
    Configuration getConfiguration();
    SharedData getSharedData();
    /**
     * The outcome of preparing does not come back as a return value; it arrives later through
     * preparationListener.
     */
    void prepare(String contentUrl, Handler handler, PreparationListener preparationListener, long timeoutMillis);
    /**
     * BaseNativePlugin makes openSession, closeSession and renewAuthentication do nothing, so a
     * subclass overrides them only when it has a session to manage.
     */
    void openSession() throws PluginException;
    void closeSession() throws PluginException;
    void renewAuthentication();
    /**
     * In BaseNativePlugin, a non-null manager is given the plug-in's initial QoE settings when
     * getInitialQoeConfig returns any. Passing null clears the stored manager.
     */
    void registerQoeManager(QoEManager qoeManager);
    /** The handler the listeners below are called on; without one they are called directly. */
    void setEventHandler(Handler handler);
    void setOnAlertListener(OnAlertListener listener);
    void setOnPreAlertListener(OnPreAlertListener listener);
    void setScriptUpdateRequestListener(ScriptUpdateRequestListener listener);

    interface PreparationListener {
        void onPrepared(String info, boolean result);
        void onPreparationError(Exception error);
    }

    /**
     * This interface declares no setter for this listener. BaseNativePlugin adds
     * setOnErrorListener and calls the listener from notifyError and notifyPluginError.
     */
    interface OnErrorListener {
        void onError(PluginException error);
    }

    interface OnAlertListener {
        void onAlert(String alertMessage);
    }

    interface ScriptUpdateRequestListener {
        void onScriptUpdateRequest(PluginUpdateInfo updateInfo);
    }

    interface OnPreAlertListener {
        void onPreAlert(QOEHighlyCriticalInfo hcInfo, QOEViewInfo viewInfo, String errMsg);
    }

    /** String settings shared by a plug-in and its fallback. */
    class Configuration {
        /**
         * Every access holds the object's lock, so one Configuration can be read and written from
         * several threads. HashMap allows null keys and values, so get returns null both for a
         * missing key and for a key set to null; contains tells the two apart.
         */
        private final Map<String, String> values = new HashMap<>();

        public synchronized String get(String key) {
            return values.get(key);
        }

        public synchronized void set(String key, String value) {
            values.put(key, value);
        }

        public synchronized boolean contains(String key) {
            return values.containsKey(key);
        }

        /**
         * Returns a copy taken under the lock: later set calls do not show in it, and changes to
         * it do not reach the configuration.
         */
        public synchronized Map<String, String> toMap() {
            return new HashMap<>(values);
        }
    }

    /** Values shared by a plug-in's scripts. */
    class SharedData {
        /**
         * Kept apart from Configuration, with the same locking and null rules. Unlike
         * Configuration it has remove, after which contains returns false for that key.
         */
        private final Map<String, String> values = new HashMap<>();

        public synchronized String get(String key) {
            return values.get(key);
        }

        public synchronized void set(String key, String value) {
            values.put(key, value);
        }

        public synchronized boolean contains(String key) {
            return values.containsKey(key);
        }

        public synchronized void remove(String key) {
            values.remove(key);
        }
    }

    /** Scripts to update, handed to the player as an event and back to the plug-in. */
    class PluginUpdateInfo {
        /**
         * The array is stored as given, not copied. PluginUpdateManager.requestUpdate copies the
         * items into its own list, skips any item whose cached version equals its version, and
         * downloads the rest from their url in order.
         */
        public final Item[] items;

        public PluginUpdateInfo(Item[] items) {
            this.items = items;
        }

        /** One script: its plug-in name, the version offered and where to download it. */
        public static class Item {
            public String name;
            public String version;
            public String url;
        }
    }

    class QOEHighlyCriticalInfo {
    }

    /** How an alert is shown, as the script gave it (a JSON object). */
    class QOEViewInfo {
        /**
         * One instance shared by every caller. Its JsonObject is mutable, so a property added
         * through it is seen wherever the default is used.
         */
        public static final QOEViewInfo DEFAULT_VIEW_INFO = new QOEViewInfo(new JsonObject());
        public final JsonObject properties;

        public QOEViewInfo(JsonObject properties) {
            this.properties = properties;
        }

        /** Reads a view info from the script's JSON; anything but an object is a syntax error. */
        public static class ViewInfoAdapter implements JsonDeserializer<QOEViewInfo> {
            @Override
            public QOEViewInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                // isJsonObject is false for arrays, primitives and JSON null, so each of those is
                // rejected. For example, [1] throws, while {"x":1} yields a view info whose
                // properties are that same object rather than a copy.
                if (!json.isJsonObject()) {
                    throw new JsonSyntaxException("view info is no object: " + json);
                }
                return new QOEViewInfo(json.getAsJsonObject());
            }
        }
    }

    interface QOEPlugin {
        void onConfiguration(QOEConfig config) throws PluginException;
        void provideQOEResponse(String scriptResponse) throws PluginException;
        void onQOEEvent(String eventName, Map<String, Object> eventInfo) throws PluginException;
        /**
         * Every part declares UnsupportedOperationException on deleteCachedScript, so a caller
         * must be ready for a part to refuse it.
         */
        void deleteCachedScript() throws UnsupportedOperationException;
        void requestShowAlert(QOEHighlyCriticalInfo alertInfo, QOEViewInfo viewInfo, String message) throws PluginException;

        class QOEConfig {
            public int interval;
            public boolean isDownloadOnly;

            public QOEConfig(int interval, boolean isDownloadOnly) {
                this.interval = interval;
                this.isDownloadOnly = isDownloadOnly;
            }
        }
    }

    interface DRMPlugin {
        void deleteCachedScript() throws UnsupportedOperationException;
        /**
         * requestId is the common key across onKeyRequest, setKeyResponse, onKeyResult and both
         * Callback methods, and it is how their calls are matched to one another.
         */
        void onKeyRequest(int requestId, KeyRequest request, ContentProtection drm) throws PluginException;
        ContentProtection onKeyRequired(ContentProtection[] contentProtections) throws PluginException;
        void onKeyResult(int requestId, KeyResult result) throws PluginException;
        void setCallback(Callback callback);
        void setKeyResponse(int requestId, KeyResponse keyResponse) throws PluginException;

        interface Callback {
            void onKeyResponse(int requestId, byte[] response);
            void onKeyError(int requestId, int errorCode, String errorMessage);
        }

        class ContentProtection {
            public String uuid;
            public byte[] psshData;
            public String customData;

            public ContentProtection(String uuid, byte[] psshData, String customData) {
                this.uuid = uuid;
                this.psshData = psshData;
                this.customData = customData;
            }
        }

        class KeyRequest {
            public final String requestUrl;
            public final byte[] message;

            public KeyRequest(String requestUrl, byte[] message) {
                this.requestUrl = requestUrl;
                this.message = message;
            }
        }

        class KeyResponse {
            public final int errorCode;
            public final String errorMessage;
            public final byte[] message;

            /**
             * A response built from bytes has errorCode 0 and no errorMessage. A response built
             * from an error has a null message. An error response created with code 0 therefore
             * differs from a success only by its missing bytes.
             */
            public KeyResponse(byte[] message) {
                this.errorCode = 0;
                this.errorMessage = null;
                this.message = message;
            }

            public KeyResponse(int errorCode, String errorMessage) {
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
                this.message = null;
            }
        }

        class KeyResult {
            public final boolean success;
            public final int errorCode;
            public final String errorMessage;

            public KeyResult(boolean success, int errorCode, String errorMessage) {
                this.success = success;
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }
        }
    }

    interface NetworkPlugin {
        /**
         * Request's fields are public and not final, so an implementation can either change the
         * given object and return it or return a new one.
         */
        Request onFragmentRequest(Request request, String urlPrefix) throws PluginException;
        Request onManifestRequest(Request request) throws PluginException;
        void deleteCachedScript() throws UnsupportedOperationException;

        /** Responses are only reported; a plug-in that has no use for them ignores them. */
        default void onManifestResponse(Response response) throws PluginException {
        }

        /**
         * Like onManifestResponse, this default does nothing, so an implementation overrides only
         * the responses it uses.
         */
        default void onFragmentResponse(Response response, String mediaType) throws PluginException {
        }

        class HeaderField {
            public final String name;
            public final String value;

            public HeaderField(String name, String value) {
                this.name = name;
                this.value = value;
            }
        }

        class Request {
            public String uri;
            /**
             * A List rather than a map, so order is kept and the same header name can occur more
             * than once.
             */
            public List<HeaderField> headers;
            public long connectionTimeoutMs;
            public long readTimeoutMs;

            public Request(String uri, List<HeaderField> headers, long connectionTimeoutMs, long readTimeoutMs) {
                this.uri = uri;
                this.headers = headers;
                this.connectionTimeoutMs = connectionTimeoutMs;
                this.readTimeoutMs = readTimeoutMs;
            }
        }

        class Response {
            public final String origin;
            public final String url;
            public final List<HeaderField> headers;
            public final String data;

            public Response(String origin, String url, List<HeaderField> headers, String data) {
                this.origin = origin;
                this.url = url;
                this.headers = headers;
                this.data = data;
            }
        }
    }

    interface AdaptivePlugin {
        /**
         * The returned int is in the same terms as currentRepresentation.
         */
        int determineNextRepresentation(Stream stream, Representation[] representations, int currentRepresentation, int seriesIndex, long elapsedRealtimeMillis) throws PluginException;
        int estimateBandwidth(BandwidthEstimationSample[] samples, long elapsedRealtimeMillis) throws PluginException;
        void deleteCachedScript() throws UnsupportedOperationException;
        /**
         * onConfiguration returns a configuration that may differ from the one passed in.
         * getConfiguration and setConfiguration read and replace the configuration the part holds.
         */
        AdaptiveStreamingConfiguration onConfiguration(AdaptiveStreamingConfiguration configuration) throws PluginException;
        AdaptiveStreamingConfiguration getConfiguration();
        void setConfiguration(AdaptiveStreamingConfiguration configuration);

        class Stream {
            public int streamId;
            public String mediaType;
        }

        class Representation {
            public int bitrate;
        }

        class BandwidthEstimationSample {
            public long size;
            public long elapsedTime;
        }

        class AdaptiveStreamingConfiguration {
        }
    }
}
