/*
 * Answers ExoPlayer's key and provisioning requests by picking a per-scheme DrmHttpClient
 * (PlayReady or Widevine) from the UUID and sending the request body as an HTTP POST through the
 * injected data source factory. For key requests, the URL and headers come from the client, the
 * request and AppSettings, and a failed post can be retried on status 408 or 503 as the
 * drm.config.* settings allow. For provisioning, the client first rewrites the URL and body, then
 * up to two attempts are made. Both execute methods report every failure as
 * MediaDrmCallbackException, and the property getters pass through to the selected client.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.AppSettings;
import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Routes the ExoPlayer DRM callbacks to PlayReadyCallback for C.PLAYREADY_UUID and to
 * WidevineCallback for C.WIDEVINE_UUID. Any other UUID is rejected, or gets null. Requests go out
 * through the HttpDataSource.Factory given to the constructor.
 */
public final class DrmLicenseCallback implements IbisMediaDrmCallback {

    private static final Map<String, String> requestHeaders;

    static {
        requestHeaders = new HashMap<>();
        requestHeaders.put("Content-Type", "text/xml; charset=utf-8");
        requestHeaders.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
    }

    private final PlayReadyCallback playReadyCallback;
    private final WidevineCallback widevineCallback;
    private final HttpDataSource.Factory dataSourceFactory;
    /**
     * Last fallback for the key request URL, after the client's URL and the request's URL; the
     * constructor sets it to null.
     */
    private String defaultLicenseUrl;

    /**
     * Both clients are built once here, so PlayReadyCallback reads its AppSettings values only at
     * this point. The Widevine URL passed in is used only as WidevineCallback's "origin" MediaDrm
     * property.
     */
    public DrmLicenseCallback(HttpDataSource.Factory dataSourceFactory, String widevineLicenseServerUrl) {
        this.dataSourceFactory = dataSourceFactory;
        defaultLicenseUrl = null;

        playReadyCallback = new PlayReadyCallback();
        widevineCallback = new WidevineCallback(widevineLicenseServerUrl);
    }

    /**
     * Returns null for any UUID other than the PlayReady and Widevine UUIDs. Callers then throw, or return null
     * themselves.
     */
    private DrmHttpClient selectCallback(UUID uuid) {
        if (uuid.equals(C.PLAYREADY_UUID)) {
            return playReadyCallback;
        } else if (uuid.equals(C.WIDEVINE_UUID)) {
            return widevineCallback;
        }

        return null;
    }

    /**
     * Posts the key request. The response body comes back on success; a failing status is thrown
     * as MediaDrmCallbackException with the HttpDataSource.InvalidResponseCodeException (status,
     * headers, body) as its cause.
     */
    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        try {
            return requestKey(uuid, request);
        } catch (MediaDrmCallbackException e) {
            throw e;
        } catch (Exception e) {
            throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(Uri.EMPTY).build(), Uri.EMPTY, Collections.emptyMap(), 0, e);
        }
    }

    /**
     * Resolves the client, URL and headers, then posts the key request, retrying as the
     * drm.config.* settings allow.
     */
    private byte[] requestKey(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception {

        DrmHttpClient callback = selectCallback(uuid);
        if (callback == null) {
            throw new UnsupportedDrmException(1);
        }

        // a "bypass:" URL without request data is answered locally
        if (request.getData().length == 0 && request.getLicenseServerUrl() != null && request.getLicenseServerUrl().startsWith("bypass:")) {
            // The request data has zero length here, so an empty array is returned and no HTTP
            // request is made.
            return request.getData();
        }

        // URL precedence is the callback's configured server URL, then the request's URL, then
        // defaultLicenseUrl.
        String url = callback.getLicenseServerUrl();
        // TextUtils.isEmpty treats null and "" alike. If the client's URL is empty but the request
        // carries one, the request URL is used. If both are empty, the result is
        // defaultLicenseUrl.
        if (TextUtils.isEmpty(url)) {
            url = request.getLicenseServerUrl();
            if (TextUtils.isEmpty(url)) {
                url = defaultLicenseUrl;
            }
        }

        // The client's headers are copied into a new map, so the additions below change only this
        // copy.
        final Map<String, List<String>> callbackHeaders = callback.getResponseHeaders();

        HashMap<String, List<String>> headers = new HashMap<>();
        if (callbackHeaders != null) {
            headers.putAll(callbackHeaders);
        }

        // This logs the client's fixed label, not the resolved url.
        MediaLog.verbose("Ibis:DrmCb", "requesting key: " + callback.getDefaultLicenseUrl() + '(' + uuid + ')');

        // A Content-Type already set by the client, such as PlayReady's text/xml, is kept; only
        // when none is set is octet-stream added.
        if (!headers.containsKey("Content-Type")) {
            DrmUtil.addHeader(headers, "Content-Type", "application/octet-stream");
        }

        AppSettings s = AppSettings.getInstance();

        // parseBoolean gives false for a missing setting. parseInt gives 0 for a missing or
        // non-numeric setting, and a maxCount of 0 means a failure on the first attempt is thrown
        // at once.
        boolean withRetry = Boolean.parseBoolean(s.getSetting("drm.config.retry"));
        int maxCount = parseInt(s.getSetting("drm.config.retry_count"), 0);
        int interval = parseInt(s.getSetting("drm.config.retry_interval"), 0);

        String httpHeaders = s.getSetting("drm.config.http.headers");
        if (!TextUtils.isEmpty(httpHeaders)) {
            // Headers from drm.config.http.headers are parsed into the same map after the client's
            // headers and the Content-Type default.
            DrmUtil.parseHeaders(headers, httpHeaders);
        }
        // The DataSpec is built once and reused for every attempt.
        DataSpec dataSpec = buildPost(url, headers, request.getData());
        // retry_count is the total number of attempts. For example, with retry enabled,
        // retry_count 3 and interval 500: a 503 on attempt 1 waits 500 ms, a 503 on attempt 2
        // waits again, and a 503 on attempt 3 is thrown because i reaches 3. An IOException
        // without a status code leaves the loop at once.
        for (int i = 1; ; i++) {
            try {
                return post(dataSpec);
            } catch (HttpDataSource.InvalidResponseCodeException e) {
                // retry only on request timeout or service unavailable
                if (!withRetry || i >= maxCount || (e.responseCode != 408 && e.responseCode != 503)) {
                    throw new MediaDrmCallbackException(dataSpec, Uri.parse(url), e.headerFields, 0, e);
                }
            }
            try {
                // The interval is in milliseconds. An interrupted sleep is ignored, and the next
                // attempt follows straight away.
                Thread.sleep(interval);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
     * both cases give defaultValue.
     */
    private static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A header with several values is sent as one comma-joined value: for example, ["a", "b"]
     * becomes "a,b". An empty map gives a POST with no extra headers.
     */
    private static DataSpec buildPost(String url, Map<String, List<String>> headers, byte[] body) {
        Map<String, String> requestHeaders = new HashMap<>();
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            requestHeaders.put(e.getKey(), TextUtils.join(",", e.getValue()));
        }
        return new DataSpec.Builder().setUri(url).setHttpMethod(DataSpec.HTTP_METHOD_POST)
                .setHttpBody(body).setHttpRequestHeaders(requestHeaders).build();
    }

    /**
     * Reads the whole response body. A failing HTTP status reaches callers as the
     * InvalidResponseCodeException they catch. The stream is closed even when reading fails.
     */
    private byte[] post(DataSpec dataSpec) throws IOException {
        DataSourceInputStream in = new DataSourceInputStream(dataSourceFactory.createDataSource(), dataSpec);
        try {
            return Util.toByteArray(in);
        } finally {
            Util.closeQuietly(in);
        }
    }

    /**
     * Returns null for an unknown UUID and also for PlayReady, whose client has no properties. For
     * Widevine it returns the map holding "origin".
     */
    public Map<String, Object> getMediaDrmProperties(UUID uuid) {
        DrmHttpClient callback = selectCallback(uuid);
        if (callback == null) {
            return null;
        }
        return callback.getMediaDrmProperties();
    }

    public UUID chooseSystem(UUID[] uuids, DrmInitData.SchemeData[] list) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("chooseSystem is not supported");
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        // Unlike executeKeyRequest, every failure here, HTTP status errors included, is wrapped
        // with an empty DataSpec and URI.
        try {
            return provision(uuid, request);
        } catch (Exception e) {
            throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(Uri.EMPTY).build(), Uri.EMPTY, Collections.emptyMap(), 0, e);
        }
    }

    private byte[] provision(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception {

        DrmHttpClient callback = selectCallback(uuid);
        if (callback == null) {
            throw new UnsupportedDrmException(1);
        }

        // The client builds the URL and body. PlayReady keeps the default URL and data unchanged.
        // Widevine appends "&signedRequest=" plus the data to the URL and returns an empty body.
        String url = callback.executeProvisionRequest(request.getDefaultUrl(), request.getData());

        byte[] data = callback.executeKeyRequest(request.getDefaultUrl(), request.getData());
        // Two attempts are made, 1000 ms apart.
        int maxRetries = 2;
        final int timeout = 1000;

        IOException exception = null;

        // No headers are passed, so unlike key requests no Content-Type is added.
        DataSpec dataSpec = buildPost(url, Collections.emptyMap(), data);
        int status = 0;
        for (int i = 0; i < maxRetries; i++) {
            // only an I/O error of the last attempt is rethrown
            exception = null;
            try {
                MediaLog.error("Ibis:DrmCb", "provisioning #" + (i + 1) + '/' + maxRetries);
                return post(dataSpec);
            } catch (HttpDataSource.InvalidResponseCodeException e) {
                status = e.responseCode;
                MediaLog.verbose("Ibis:DrmCb", "provisioning error: HTTP " + status);
                // A 4xx status stops at once: for example, a 404 breaks the loop and ends as
                // IOException "HTTP status code 404". A 500 is tried once more.
                if (status / 100 == 4) {
                    break;
                }
            } catch (IOException e) {
                exception = e;
                MediaLog.verbose("Ibis:DrmCb", "provisioning error: " + exception);
            }
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException ignored) {
                // An interrupt during the wait ends the retries.
                break;
            }
            MediaLog.verbose("Ibis:DrmCb", "retrying request");
        }
        if (exception != null) {
            throw exception;
        }
        throw new IOException("HTTP status code " + status);
    }

    /**
     * Unlike getMediaDrmProperties, an unknown UUID throws here. PlayReady returns its
     * PRCustomData map; Widevine returns null.
     */
    public HashMap<String, String> getRequestProperties(UUID uuid) throws Exception {
        DrmHttpClient callback = selectCallback(uuid);
        if (callback == null) {
            throw new UnsupportedDrmException(1);
        }
        return callback.getRequestProperties();
    }
}
