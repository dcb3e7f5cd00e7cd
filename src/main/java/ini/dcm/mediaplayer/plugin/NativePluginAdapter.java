/*
 * Adapts a BaseNativePlugin to the Plugin interface. Each call converts its arguments into the
 * native plugin's types, delegates to one of its sub-plugins (adaptive, DRM, network or QOE) and
 * converts the result back. Many methods fetch the relevant sub-plugin first and, when it is null,
 * fall back to a neutral result: -1, a new object, the unchanged input, or nothing. A
 * PluginException from native code is rethrown as a plain Exception keeping its message and cause.
 * The nested PluginConverter holds the field mappings, and ConfigurationWrapper exposes the native
 * Configuration as a UrlFilter.
 */
package ini.dcm.mediaplayer.plugin;

import ini.dcm.mediaplayer.MediaLog;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.plugin.NativePlugin.AdaptivePlugin;
import ini.dcm.mediaplayer.plugin.NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration;
import ini.dcm.mediaplayer.plugin.NativePlugin.AdaptivePlugin.BandwidthEstimationSample;
import ini.dcm.mediaplayer.plugin.NativePlugin.AdaptivePlugin.Representation;
import ini.dcm.mediaplayer.plugin.NativePlugin.AdaptivePlugin.Stream;
import ini.dcm.mediaplayer.plugin.NativePlugin.Configuration;
import ini.dcm.mediaplayer.plugin.NativePlugin.DRMPlugin;
import ini.dcm.mediaplayer.plugin.NativePlugin.NetworkPlugin;
import ini.dcm.mediaplayer.plugin.NativePlugin.PluginUpdateInfo;
import ini.dcm.mediaplayer.plugin.NativePlugin.QOEPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Einen IBIS Plugin realisieren mit einem Native Neo Plugin
 */
public class NativePluginAdapter implements Plugin {
    /**
     * Fixed at construction. Sub-plugins are fetched from it anew on every call, so whether a part
     * is missing is decided per call.
     */
    private final BaseNativePlugin nativePlugin;
    private final UrlFilter configuration;

    /**
     * Only a BaseNativePlugin is accepted; any other NativePlugin fails here with
     * ClassCastException. The plugin's Configuration is wrapped once and serves every later
     * getConfiguration call.
     */
    public NativePluginAdapter(NativePlugin foregroundPlugin) {
        nativePlugin = (BaseNativePlugin) foregroundPlugin;
        configuration = new ConfigurationWrapper(foregroundPlugin.getConfiguration());
    }

    /**
     * Returns -1 without touching native code when there is no adaptive part. Otherwise ErrorInfo
     * becomes the native Stream and each TrackIndex a Representation, and the value from
     * determineNextRepresentation is returned unchanged.
     */
    @Override
    public int readSamples(ErrorInfo response1, TrackIndex[] metrics, int representationCount, int trackCount, long playTime) throws Exception {

        AdaptivePlugin nativeHttp = nativePlugin.getAdaptivePlugin();
        if (nativeHttp == null) return -1;

        Stream nativeStream = PluginConverter.toNativeStream(response1);
        // Keeps metrics' length and order, so nativeRepresentations[i] comes from metrics[i]; a
        // null metrics array throws NullPointerException here.
        Representation[] nativeRepresentations = new Representation[metrics.length];
        for (int index = 0; index < metrics.length; index++) {
            nativeRepresentations[index] = PluginConverter.toNativeRepresentation(metrics[index]);
        }
        try {
            // representationCount, trackCount and playTime are passed through unconverted.
            return nativeHttp.determineNextRepresentation(nativeStream, nativeRepresentations, representationCount, trackCount, playTime);
        } catch (PluginException e) {
            // Only PluginException is translated; any other exception from the native call passes
            // through as it is.
            throw PluginConverter.toPluginException(e);
        }
    }

    /**
     * Follows the same pattern as readSamples for bandwidth estimation. It returns -1 when there
     * is no adaptive part; otherwise each ByteRange goes through toNativeSample in order, time is
     * passed through, and the native estimate is returned as is.
     */
    @Override
    public int prepareBatch(ByteRange[] samples, long time) throws Exception {

        AdaptivePlugin foreground = nativePlugin.getAdaptivePlugin();
        if (foreground == null) return -1;

        BandwidthEstimationSample[] nativeSamples = new BandwidthEstimationSample[samples.length];
        for (int index = 0; index < samples.length; index++) {
            nativeSamples[index] = PluginConverter.toNativeSample(samples[index]);
        }

        try {
            return foreground.estimateBandwidth(nativeSamples, time);
        } catch (PluginException e) {
            throw PluginConverter.toPluginException(e);
        }
    }

    /**
     * Converts every KeyResponse to a native ContentProtection, keeping the order, and lets
     * onKeyRequired pick one. A null pick comes back as null through toPluginProtection.
     */
    @Override
    public KeyResponse selectResponse(KeyResponse[] responses) throws Exception {

        NativePlugin.DRMPlugin.ContentProtection[] nativeRequest = new DRMPlugin.ContentProtection[responses.length];
        for (int index = 0; index < responses.length; index++) {
            nativeRequest[index] = PluginConverter.toNativeProtection(responses[index]);
        }
        try {
            DRMPlugin.ContentProtection response = nativePlugin.getDrmPlugin().onKeyRequired(nativeRequest);
            return PluginConverter.toPluginProtection(response);
        } catch (PluginException e) {
            throw PluginConverter.toPluginException(e);
        }
    }

    /**
     * Returns default Settings when there is no QOE part. Otherwise Settings becomes a QOEConfig
     * and onConfiguration receives it. That same object is then mapped back, so the result
     * reflects whatever state onConfiguration leaves in it.
     */
    @Override
    public Settings negotiateSettings(Settings response1) throws Exception {

        QOEPlugin nativeQoe = nativePlugin.getQOEPlugin();
        if (nativeQoe == null) return new Settings();

        try {
            QOEPlugin.QOEConfig response = PluginConverter.toNativeQoeConfig(response1);

            nativePlugin.getQOEPlugin().onConfiguration(response);
            return PluginConverter.toPluginQoeConfig(response);

        } catch (PluginException e) {
            throw PluginConverter.toPluginException(e);
        }
    }

    /**
     * Lets the network plugin rewrite a manifest request. With no network part the input itself is
     * returned. Otherwise the input is converted to a native Request and passed to
     * onManifestRequest, and the returned Request is converted into a new HttpResponse.
     */
    @Override
    public HttpResponse sendRequest(HttpResponse metrics) throws Exception {

        NetworkPlugin nativeNetwork = nativePlugin.getNetworkPlugin();
        if (nativeNetwork == null) return metrics;

        NetworkPlugin.Request nativeRequest = PluginConverter.toNativeRequest(metrics);
        try {
            NetworkPlugin.Request response = nativeNetwork.onManifestRequest(nativeRequest);
            return PluginConverter.toPluginRequest(response);
        } catch (PluginException e) {
            throw PluginConverter.toPluginException(e);
        }
    }

    /**
     * Fragment counterpart of sendRequest; data goes to onFragmentRequest unchanged.
     */
    @Override
    public HttpResponse sendRequestTo(HttpResponse response1, String data) throws Exception {

        NetworkPlugin network = nativePlugin.getNetworkPlugin();
        if (network == null) return response1;

        NetworkPlugin.Request request = PluginConverter.toNativeRequest(response1);
        try {
            NetworkPlugin.Request nativeResponse = network.onFragmentRequest(request, data);
            return PluginConverter.toPluginRequest(nativeResponse);
        } catch (PluginException e) {
            throw PluginConverter.toPluginException(e);
        }
    }

    /**
     * Hands a key request for streamId to onKeyRequest together with its protection data. The log
     * line reads request.url before any conversion, so a null request fails there first.
     */
    @Override
    public void provideLicense(int streamId, KeyRequest request, KeyResponse response) throws Exception {

        MediaLog.d("TEST_NeoPlugin", "onKeyRequest keyRequest.requestUrl = " + request.url);

        DRMPlugin.ContentProtection nativeProtection = PluginConverter.toNativeProtection(response);
        DRMPlugin.KeyRequest nativeKeyRequest = PluginConverter.toNativeKeyRequest(request);

        try {
            nativePlugin.getDrmPlugin().onKeyRequest(streamId, nativeKeyRequest, nativeProtection);
        } catch (PluginException e) {
            throw PluginConverter.toPluginException(e);
        }
    }

    /**
     * Passes the key outcome (success, code, message) to onKeyResult for streamId.
     */
    @Override
    public void reportStatus(int streamId, Status response) throws Exception {

        DRMPlugin.KeyResult nativeKeyResult = PluginConverter.toNativeKeyResult(response);
        try {
            nativePlugin.getDrmPlugin().onKeyResult(streamId, nativeKeyResult);
        } catch (PluginException e) {
            throw PluginConverter.toPluginException(e);
        }
    }

    @Override
    public void reportError(Exception e) {
    }

    /**
     * Does nothing without an adaptive part; otherwise it sets the configuration built by
     * toNativeConfiguration.
     */
    @Override
    public void setCallback(Empty callback) {

        AdaptivePlugin foreground = nativePlugin.getAdaptivePlugin();
        if (foreground == null) return;

        AdaptiveStreamingConfiguration nativeConfig = PluginConverter.toNativeConfiguration(callback);

        foreground.setConfiguration(nativeConfig);
    }

    /**
     * Registers an anonymous DRMPlugin.Callback that forwards key errors and key responses to
     * listener with the same requestId. Without a DRM part, listener is never registered and
     * receives nothing.
     */
    @Override
    public void setKeyListener(final KeyListener listener) {

        DRMPlugin nativeDrm = nativePlugin.getDrmPlugin();
        if (nativeDrm == null) return;

        nativeDrm.setCallback(new DRMPlugin.Callback() {
            @Override
            public void onKeyError(int requestId, int errorCode, String errorMessage) {
                listener.onKeyError(requestId, errorCode, errorMessage);
            }

            @Override
            public void onKeyResponse(int requestId, byte[] response) {
                listener.onKeyResponse(requestId, response);
            }
        });
    }

    /**
     * Gives the network plugin the manifest response converted by toNativeResponse; with no
     * network part the response is dropped.
     */
    @Override
    public void sendHttpRequest(HttpRequest response1) throws Exception {

        NetworkPlugin network = nativePlugin.getNetworkPlugin();
        if (network == null) return;

        NetworkPlugin.Response response = PluginConverter.toNativeResponse(response1);
        try {
            network.onManifestResponse(response);
        } catch (PluginException e) {
            throw PluginConverter.toPluginException(e);
        }
    }

    /**
     * Fragment counterpart of sendHttpRequest; data goes to onFragmentResponse unchanged.
     */
    @Override
    public void sendHttpRequestTo(HttpRequest response1, String data) throws Exception {

        NetworkPlugin network = nativePlugin.getNetworkPlugin();
        if (network == null) return;

        NetworkPlugin.Response response = PluginConverter.toNativeResponse(response1);

        try {
            network.onFragmentResponse(response, data);
        } catch (PluginException e) {
            throw PluginConverter.toPluginException(e);
        }
    }

    /**
     * Only a PluginUpdateInfo triggers a script update request. Any other object, including null
     * (instanceof is false for null), is ignored.
     */
    @Override
    public void handleEvent(Object metrics) {
        if (metrics instanceof PluginUpdateInfo) {
            nativePlugin.requestPluginScriptUpdate((PluginUpdateInfo) metrics);
        }
    }

    /**
     * Forwards a named QOE event and its map to onQOEEvent, or does nothing when there is no QOE
     * part.
     */
    @Override
    public void invokeMethod(String response, Map<String, Object> response2) throws Exception {

        QOEPlugin foreground = nativePlugin.getQOEPlugin();
        if (foreground == null) return;

        try {
            nativePlugin.getQOEPlugin().onQOEEvent(response, response2);
        } catch (PluginException e) {
            throw PluginConverter.toPluginException(e);
        }
    }

    /**
     * True exactly when an adaptive part exists, which is the condition for readSamples,
     * prepareBatch and swapCallback to reach native code.
     */
    @Override
    public boolean isActive() {
        return nativePlugin.getAdaptivePlugin() != null;
    }

    @Override
    public Empty getCallback() {

        AdaptivePlugin response = nativePlugin.getAdaptivePlugin();
        if (response == null) return new Empty();

        response.getConfiguration();

        return new Empty();
    }

    /**
     * Sends the configuration built by toNativeConfiguration to onConfiguration and converts its
     * reply. With no adaptive part, a new Empty is returned without any native call.
     */
    @Override
    public Empty swapCallback(Empty callback) throws Exception {

        AdaptivePlugin foreground = nativePlugin.getAdaptivePlugin();
        if (foreground == null) return new Empty();

        AdaptiveStreamingConfiguration nativeConfiguration = PluginConverter.toNativeConfiguration(callback);

        try {
            AdaptiveStreamingConfiguration foreground2 = foreground.onConfiguration(nativeConfiguration);
            return PluginConverter.toPluginConfiguration(foreground2);
        } catch (PluginException e) {
            throw PluginConverter.toPluginException(e);
        }
    }

    /**
     * Reports whether a DRM part exists. selectResponse, provideLicense and reportStatus call
     * getDrmPlugin without a fallback, so this should be true before they are used.
     */
    @Override
    public boolean isStreaming() {
        return nativePlugin.getDrmPlugin() != null;
    }

    /**
     * The session calls apply no sub-plugin check; they only translate PluginException, like the
     * other methods do.
     */
    @Override
    public void openSession() throws Exception {
        try {
            nativePlugin.openSession();
        } catch (PluginException e) {
            throw PluginConverter.toPluginException(e);
        }
    }

    @Override
    public void closeSession() throws Exception {
        try {
            nativePlugin.closeSession();
        } catch (PluginException e) {
            throw PluginConverter.toPluginException(e);
        }
    }

    public NativePlugin getNativePlugin() {
        return nativePlugin;
    }

    /**
     * Returns the native plugin's array itself, so callers and the plugin share one array.
     */
    @Override
    public UUID[] getSupportedUuids() {
        return nativePlugin.protectionSystemPriorities;
    }

    @Override
    public UrlFilter getConfiguration() {
        return configuration;
    }

    /**
     * Stateless static mappings between Plugin types and native plugin types, used in both
     * directions; each builds a new object.
     */
    private static class PluginConverter {

        private static Empty toPluginConfiguration(AdaptiveStreamingConfiguration response) {

            Empty response2 = new Empty();

            return response2;
        }

        /**
         * The message, and the cause when there is one, are kept; the PluginException itself is
         * not attached to the new Exception.
         */
        private static Exception toPluginException(PluginException metrics) {
            if (metrics.getCause() != null) return new Exception(metrics.getMessage(), metrics.getCause());
            else return new Exception(metrics.getMessage());
        }

        // net
        private static HttpResponse toPluginRequest(NetworkPlugin.Request metrics) {

            // Headers keep their order; an empty header list gives an empty list.
            List<Header> headerFields = new ArrayList<Header>();
            for (NetworkPlugin.HeaderField field : metrics.headers)
                headerFields.add(new Header(field.name, field.value));

            // The native connection and read timeouts fill the HttpResponse's last two constructor
            // arguments.
            return new HttpResponse(metrics.uri, headerFields, metrics.connectionTimeoutMs, metrics.readTimeoutMs);
        }

        private static Settings toPluginQoeConfig(QOEPlugin.QOEConfig response1) {
            return new Settings(response1.interval, response1.isDownloadOnly);
        }

        private static KeyResponse toPluginProtection(DRMPlugin.ContentProtection response) {
            if (response == null) return null;
            return new KeyResponse(response.uuid, response.psshData, response.customData);
        }

        /**
         * responseHeaders become native HeaderFields in order, and url, startPosition and
         * endPosition fill the native Request.
         */
        private static NetworkPlugin.Request toNativeRequest(HttpResponse metrics) {

            List<NetworkPlugin.HeaderField> headerFields = new ArrayList<NetworkPlugin.HeaderField>();
            for (Header field : metrics.responseHeaders)
                headerFields.add(new NetworkPlugin.HeaderField(field.name, field.value));

            return new NetworkPlugin.Request(metrics.url, headerFields, metrics.startPosition, metrics.endPosition);
        }

        private static QOEPlugin.QOEConfig toNativeQoeConfig(Settings nativeResponse) {
            return new QOEPlugin.QOEConfig(nativeResponse.maxRetries, nativeResponse.useCache);
        }

        private static DRMPlugin.KeyResult toNativeKeyResult(Status response) {
            return new DRMPlugin.KeyResult(response.success, response.code, response.message);
        }

        // drm
        private static DRMPlugin.ContentProtection toNativeProtection(KeyResponse response) {
            // Serves both selectResponse's candidates and provideLicense's protection, passing
            // uuid, payload and customData in that order.
            return new DRMPlugin.ContentProtection(response.uuid, response.payload, response.customData);
        }

        private static DRMPlugin.KeyRequest toNativeKeyRequest(KeyRequest response) {
            return new DRMPlugin.KeyRequest(response.url, response.data);
        }

        private static AdaptiveStreamingConfiguration toNativeConfiguration(Empty callback) {

            AdaptiveStreamingConfiguration nativeConfiguration = new NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration();

            return nativeConfiguration;
        }


        // adaptive
        private static BandwidthEstimationSample toNativeSample(ByteRange response) {
            BandwidthEstimationSample response2 = new AdaptivePlugin.BandwidthEstimationSample();
            response2.size = response.startByte;
            response2.elapsedTime = response.endByte;
            return response2;
        }

        private static Stream toNativeStream(ErrorInfo response1) {
            Stream response = new Stream();
            response.streamId = response1.code;
            response.mediaType = response1.message;
            return response;
        }

        private static Representation toNativeRepresentation(TrackIndex response) {
            Representation metrics = new Representation();
            metrics.bitrate = response.index;
            return metrics;
        }

        /**
         * Used for both manifest and fragment responses; origin, url and data are copied, and
         * headers are converted in order.
         */
        private static NetworkPlugin.Response toNativeResponse(HttpRequest response) {

            List<NetworkPlugin.HeaderField> headerFields = new ArrayList<NetworkPlugin.HeaderField>();
            for (Header field : response.headers)
                headerFields.add(new NetworkPlugin.HeaderField(field.name, field.value));

            return new NetworkPlugin.Response(response.origin, response.url, headerFields, response.data);
        }
    }

    /**
     * UrlFilter view of the native Configuration: matches delegates to contains and rewrite
     * delegates to get, for the same url. It holds a reference and not a copy, so later changes to
     * the Configuration show through.
     */
    private static class ConfigurationWrapper implements UrlFilter {

        final Configuration configuration;

        public ConfigurationWrapper(Configuration configuration) {
            this.configuration = configuration;
        }

        @Override
        public boolean matches(String url) {
            return configuration.contains(url);
        }

        @Override
        public String rewrite(String url) {
            return configuration.get(url);
        }
    }
}
