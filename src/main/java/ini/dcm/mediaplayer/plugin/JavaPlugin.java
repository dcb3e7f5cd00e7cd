/*
 * Supplies a media player plugin whose four parts are built once in the constructor and handed out
 * unchanged by the getters. The DRM part does the real work. onKeyRequired picks a content
 * protection and keeps its custom data. onKeyRequest then POSTs the key request to a license
 * server, using headers and retry settings from the shared configuration. setKeyResponse passes
 * the outcome to the callback stored by setCallback, so setCallback must run before any key
 * request; the network part passes requests through, the adaptive part returns fixed values, and
 * the QOE part only forwards alerts to the outer plugin.
 */
package ini.dcm.mediaplayer.plugin;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.MediaLog;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds one instance of each part for its lifetime; the three non-static inner parts reach the
 * outer plugin's configuration and notifications through JavaPlugin.this.
 */
public class JavaPlugin extends BaseNativePlugin {

    private final NativePlugin.AdaptivePlugin adaptivePlugin;
    private final NativePlugin.NetworkPlugin networkPlugin;
    private final NativePlugin.DRMPlugin drmPlugin;
    private final NativePlugin.QOEPlugin qoePlugin;

    public JavaPlugin(final Context context) {
        // A new SharedData and Configuration are made here, so a plugin built this way shares
        // these objects with no other plugin.
        this(context, new NativePlugin.SharedData(), new NativePlugin.Configuration());
    }

    JavaPlugin(final Context context, final NativePlugin.SharedData sharedData, final NativePlugin.Configuration configuration) {
        super(sharedData, configuration);

        // The getters return these same instances, so state kept in the DRM part, such as the
        // stored custom data, lasts across calls.
        this.adaptivePlugin = new DefaultAdaptivePlugin();
        this.networkPlugin = new NetworkPluginImpl();
        this.drmPlugin = new DRMPluginImpl();
        this.qoePlugin = new QOEPluginImpl();
    }

    @Override
    public NativePlugin.AdaptivePlugin getAdaptivePlugin() {
        return adaptivePlugin;
    }

    @Override
    public NativePlugin.DRMPlugin getDrmPlugin() {
        return drmPlugin;
    }

    @Override
    public NativePlugin.NetworkPlugin getNetworkPlugin() {
        return networkPlugin;
    }

    @Override
    public NativePlugin.QOEPlugin getQOEPlugin() {
        return qoePlugin;
    }

    @Override
    public void prepare(String contentUrl, Handler handler, NativePlugin.PreparationListener preparationListener, long timeoutMillis) {

    }

    public class QOEPluginImpl implements NativePlugin.QOEPlugin {

        @Override
        public void onConfiguration(QOEConfig config) {

        }

        @Override
        public void provideQOEResponse(String scriptResponse) {

        }

        @Override
        public void onQOEEvent(String eventName, Map<String, Object> eventInfo) {

        }

        @Override
        public void deleteCachedScript() throws UnsupportedOperationException {
            // Callers must expect this exception; the DRM, network and adaptive parts throw the
            // same way.
            throw new UnsupportedOperationException("deleteCachedScript is not supported");
        }

        @Override
        public void requestShowAlert(NativePlugin.QOEHighlyCriticalInfo alertInfo, final NativePlugin.QOEViewInfo viewInfo, String message) {
            // The alert is forwarded unchanged to the outer plugin; the other QOE callbacks ignore
            // their input.
            JavaPlugin.this.notifyPreAlert(alertInfo, viewInfo, message);
        }

    }

    public class DRMPluginImpl implements NativePlugin.DRMPlugin {

        /**
         * Set by onKeyRequired only when it picks a protection with custom data; onKeyRequest
         * reads customData in the Widevine branch, so a request made before any such selection
         * sends no assertion header.
         */
        UUID drmUuid = null;
        String customData = null;
        /**
         * setKeyResponse calls this directly, so setCallback must have run first.
         */
        private Callback callback = null;

        /**
         * Returns defaultValue for null, empty or non-numeric text; for example "3" gives 3, while
         * "3s" gives the default.
         */
        private int parseIntOrDefault(String value, int defaultValue) {
            try {
                if (!TextUtils.isEmpty(value))
                    return Integer.parseInt(value);
            } catch (Exception e) {
            }
            return defaultValue;
        }

        /**
         * Decodes the server's error body as UTF-8 for the error message; a null body gives null.
         */
        private String bytesToString(byte[] data) {
            if (data == null)
                return null;

            try {
                return new String(data, Charset.forName("UTF-8"));
            }
            catch (Exception e) {
                return null;
            }
        }

        /**
         * Only the exact lowercase "true" gives true; "TRUE", "yes" or null give defaultValue.
         */
        private boolean parseBooleanOrDefault(String value, boolean defaultValue) {
            try {
                if (value != null && value.equals("true"))
                    return true;
            } catch (Exception e) {
            }
            return defaultValue;
        }

        /** Adds "Name: value" lines; an empty line ends them. */
        private void putHeaders(Map<String, String> headers, String lines) {
            // Splits on LF or CRLF; "A: 1\nB:2" adds A=1 and B=2, and a line without a colon also
            // stops parsing. Only the value is trimmed, so a space before the colon stays in the
            // name, and a later duplicate name replaces the earlier one.
            for (String line : lines.split("\r?\n")) {
                int colon = line.indexOf(':');
                if (line.isEmpty() || colon < 0) {
                    return;
                }
                headers.put(line.substring(0, colon), line.substring(colon + 1).trim());
            }
        }

        /**
         * POSTs body; a status outside 2xx is returned with the body the server sent.
         * DefaultHttpDataSource follows redirects itself; maxRedirects above 0 also lets them
         * switch between http and https.
         */
        private LicenseResponse post(String url, Map<String, String> headers, byte[] body, int maxRedirects) throws IOException {
            DataSpec spec = new DataSpec.Builder().setUri(url).setHttpMethod(DataSpec.HTTP_METHOD_POST).setHttpBody(body).build();
            // Each call builds its own data source with the headers as default request properties,
            // so every retry starts a separate request.
            DataSourceInputStream in = new DataSourceInputStream(new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(maxRedirects > 0).setDefaultRequestProperties(headers).createDataSource(), spec);
            try {
                // Any completed read is recorded as 200, so the exact 2xx code the server sent is
                // not kept.
                return new LicenseResponse(200, Util.toByteArray(in));
            } catch (HttpDataSource.InvalidResponseCodeException e) {
                // ExoPlayer raises this for non-2xx statuses, and its code and body become a
                // normal response; other IOExceptions propagate to onKeyRequest.
                return new LicenseResponse(e.responseCode, e.responseBody);
            } finally {
                // Closing in finally releases the stream on the success, error-status and
                // exception paths alike.
                Util.closeQuietly(in);
            }
        }

        @Override
        public void deleteCachedScript() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("deleteCachedScript is not supported");
        }

        @Override
        public void onKeyRequest(final int requestId, final KeyRequest request, final ContentProtection drm) throws PluginException {
            HashMap<String, String> headers = new HashMap<>();
            NativePlugin.Configuration config = JavaPlugin.this.getConfiguration();

            String uuid = drm.uuid;
            String licenseUrl = null;

            // Widevine system ID: the request's own URL is used first, and a null or empty one
            // falls back to the configured Widevine URL.
            if (uuid.equals("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
                licenseUrl = request.requestUrl;
                if (TextUtils.isEmpty(licenseUrl)) {
                    licenseUrl =  config.get("plugin.drm.widevine.license.url");
                }

                if (this.customData != null) headers.put("AcquireLicenseAssertion", this.customData);
                headers.put("User-Agent", "ExamplePlayer (default)");
            } else if (uuid.equals("9a04f079-9840-4286-ab92-e65be0885f95")) {
                licenseUrl = request.requestUrl;
                if (licenseUrl == null)
                    licenseUrl = config.get("plugin.drm.playready.license.url");

                headers.put("User-Agent", "ExamplePlayer (default; playready)");
                // These configured headers are added after the User-Agent, so a User-Agent line
                // here replaces it.
                if (config.contains("plugin.drm.playready.license.httpHeaders")) {
                    putHeaders(headers, config.get("plugin.drm.playready.license.httpHeaders"));
                }
            }

            // General DRM headers go in last and so override any same-named header set above, for
            // either system.
            if (config.contains("drm.config.http.headers")) {
                putHeaders(headers, config.get("drm.config.http.headers"));
            }

            try {
                LicenseResponse response = null;

                // Retries need drm.config.retry to be "true"; the count and interval default to 0
                // and redirects to 5, so with no configuration one POST is made and cross-protocol
                // redirects are allowed.
                boolean retryEnabled = parseBooleanOrDefault(config.get("drm.config.retry"), false);
                int retryCount = parseIntOrDefault(config.get("drm.config.retry_count"), 0);
                int retryInterval = parseIntOrDefault(config.get("drm.config.retry_interval"), 0);
                int maxRedirects = parseIntOrDefault(config.get("drm.config.max_redirects"), 5);

                response = post(licenseUrl, headers, request.message, maxRedirects);

                // With retry_count 3 the loop runs stages 1 and 2, giving at most two extra POSTs
                // and three in total; a count of 0 or 1 gives none.
                if (!response.isSuccessful() && retryEnabled) {
                    // only request timeouts (408) and unavailable services (503) are retried
                    retryLoop : for (int retryStage = 1; retryStage < retryCount; retryStage++) {
                        switch (response.status) {
                            case 408:
                            case 503:
                                try {
                                    // The interval is in milliseconds; an interrupt during the
                                    // sleep is swallowed and the retry goes ahead.
                                    Thread.sleep(retryInterval);
                                } catch (Exception e) {
                                }
                                break;
                            default:
                                // Any other failure status ends retrying at once and is reported
                                // as it is.
                                break retryLoop;
                        }
                        response = post(licenseUrl, headers, request.message, maxRedirects);
                        if (response.isSuccessful()) {
                            break retryLoop;
                        }
                    }

                }

                // Both outcomes go through setKeyResponse, which reaches the callback on this same
                // thread before the method returns.
                if (response.isSuccessful()) {
                    KeyResponse keyResponse = new KeyResponse(response.body);
                    setKeyResponse(requestId, keyResponse);
                    return;
                } else {
                    // The failed status and the UTF-8 text of the body make up the error response.
                    KeyResponse keyResponse = new KeyResponse(response.status, bytesToString(response.body));
                    setKeyResponse(requestId, keyResponse);
                    return;
                }
            }
            catch (IOException e) {
                // Network failures, including those during a retry, are reported as error code
                // -1004 with the exception text instead of being thrown.
                KeyResponse keyResponse = new KeyResponse(-1004, e.toString());
                setKeyResponse(requestId, keyResponse);
            }
        }

        @Override
        public ContentProtection onKeyRequired(ContentProtection[] contentProtections) throws PluginException {
            // first supported protection with custom data, else first supported one without
            ContentProtection withCustomData = null;
            ContentProtection withoutCustomData = null;

            NativePlugin.Configuration config = JavaPlugin.this.getConfiguration();

            // Each candidate with one of the two known system IDs has its customData overwritten
            // from configuration; other IDs set neither flag and so are never chosen.
            for (ContentProtection drm : contentProtections) {
                String uuid = drm.uuid;
                boolean hasCustomData = false;
                boolean missingCustomData = false;

                if (uuid.equals("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
                    drm.customData = config.get("plugin.drm.widevine.license.customData");
                    hasCustomData = !TextUtils.isEmpty(drm.customData);
                    missingCustomData = !hasCustomData;

                } else if (uuid.equals("9a04f079-9840-4286-ab92-e65be0885f95")) {
                    drm.customData = config.get("plugin.drm.playready.license.customData");
                    hasCustomData = !TextUtils.isEmpty(drm.customData);
                    missingCustomData = !hasCustomData;
                }

                // Only the first match of each kind is kept, so the array order decides between
                // equal candidates.
                if (withCustomData == null && hasCustomData) {
                    withCustomData = drm;
                }
                if (withoutCustomData == null && missingCustomData) {
                    withoutCustomData = drm;
                }
            }

            // The choice is stored only when custom data exists; otherwise values stored by an
            // earlier call stay in place.
            if (withCustomData != null) {
                this.drmUuid = UUID.fromString(withCustomData.uuid);
                this.customData = withCustomData.customData;
            }

            // Yields null when no protection carries either known system ID.
            return withCustomData == null ? withoutCustomData : withCustomData;
        }


        @Override
        public void onKeyResult(int requestId, KeyResult result) throws PluginException {
            // Only logs the outcome; nothing is retried or changed here.
            MediaLog.d("BaseNativePlugin", "Key result (" + requestId + "): error=" + result.errorCode);
        }

        @Override
        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void setKeyResponse(final int requestId, final KeyResponse keyResponse) throws PluginException {
            // A non-zero error code goes to onKeyError; zero passes the license message to
            // onKeyResponse.
            if (keyResponse.errorCode != 0) {
                callback.onKeyError(requestId, keyResponse.errorCode, keyResponse.errorMessage);
            }
            else {
                callback.onKeyResponse(requestId, keyResponse.message);
            }
        }

    }

    public class NetworkPluginImpl implements NativePlugin.NetworkPlugin {

        /**
         * Requests pass through unchanged, and urlPrefix is not read.
         */
        @Override
        public Request onFragmentRequest(Request request, String urlPrefix) throws PluginException {
            return request;
        }

        @Override
        public Request onManifestRequest(Request request) throws PluginException {
            return request;
        }

        @Override
        public void deleteCachedScript() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("deleteCachedScript is not supported");
        }
    }


    /**
     * Static, so unlike the other parts it needs no JavaPlugin instance.
     */
    public static class DefaultAdaptivePlugin implements NativePlugin.AdaptivePlugin {

        AdaptiveStreamingConfiguration configuration = new AdaptiveStreamingConfiguration();

        @Override
        public int determineNextRepresentation(Stream stream, Representation[] representations, int currentRepresentation, int seriesIndex, long elapsedRealtimeMillis) throws PluginException {
            // Returns -1 for every input without reading the representations.
            return -1;
        }

        @Override
        public int estimateBandwidth(BandwidthEstimationSample[] samples, long elapsedRealtimeMillis) throws PluginException {
            return -1;
        }

        @Override
        public void deleteCachedScript() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("deleteCachedScript is not supported");
        }

        @Override
        public AdaptiveStreamingConfiguration onConfiguration(AdaptiveStreamingConfiguration configuration) throws PluginException {
            // Returns the given configuration without storing it; only setConfiguration changes
            // what getConfiguration returns.
            return configuration;
        }

        @Override
        public AdaptiveStreamingConfiguration getConfiguration() {
            return configuration;
        }

        @Override
        public void setConfiguration(AdaptiveStreamingConfiguration configuration) {
            this.configuration = configuration;
        }

    }

    private static class LicenseResponse {
        final int status;
        final byte[] body;

        LicenseResponse(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        /**
         * Success means a 2xx status; post records 200 for any completed read.
         */
        boolean isSuccessful() {
            return status >= 200 && status < 300;
        }
    }
}
