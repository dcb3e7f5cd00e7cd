package ini.dcm.mediaplayer.ibis.drm;

import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.drm.o;
import com.google.android.exoplayer2.upstream.p;
import com.google.android.exoplayer2.util.l0;

import ini.dcm.mediaplayer.AppSettings;
import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Routes the ExoPlayer DRM callbacks to PlayReadyCallback for UUID C.e and to WidevineCallback for
 * C.d. Any other UUID is rejected, or gets null.
 */
public final class DrmLicenseCallback implements o {

    private static final Map<String, String> requestHeaders;

    static {
        requestHeaders = new HashMap<>();
        requestHeaders.put("Content-Type", "text/xml; charset=utf-8");
        requestHeaders.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
    }

    private final PlayReadyCallback playReadyCallback;
    private final WidevineCallback widevineCallback;
    private final p dataSourceFactory;
    private String defaultLicenseUrl;

    public DrmLicenseCallback(p dataSourceFactory, String widevineLicenseServerUrl) {
        this.dataSourceFactory = dataSourceFactory;
        defaultLicenseUrl = null;

        playReadyCallback = new PlayReadyCallback();
        widevineCallback = new WidevineCallback(widevineLicenseServerUrl);
    }

    /**
     * Returns null for any UUID other than C.e and C.d. Callers then throw, or return null
     * themselves.
     */
    private DrmHttpClient selectCallback(UUID uuid) {
        if (uuid.equals(C.e)) {
            return playReadyCallback;
        } else if (uuid.equals(C.d)) {
            return widevineCallback;
        }

        return null;
    }

    @Override
    public o.a_2 a(UUID uuid, com.google.android.exoplayer2.drm.k.a_2 request, byte[] data) throws Exception {

        DrmHttpClient callback = selectCallback(uuid);
        if (callback == null) {
            throw new UnsupportedDrmException(1);
        }

        // a "bypass:" URL without request data is answered locally
        if (request.a().length == 0 && request.b() != null && request.b().startsWith("bypass:")) {
            return new o.a_2(request.b(), 200, null, request.a());
        }

        // URL precedence is the callback's configured server URL, then request.b(), then
        // defaultLicenseUrl. Here getUserAgent returns a URL, not an agent string.
        String url = callback.getUserAgent();
        if (TextUtils.isEmpty(url)) {
            url = request.b();
            if (TextUtils.isEmpty(url)) {
                url = defaultLicenseUrl;
            }
        }

        final Map<String, List<String>> callbackHeaders = callback.getResponseHeaders();

        // Copied into a fresh map so the headers added below never change the map the callback
        // returned.
        HashMap<String, List<String>> headers = new HashMap<>();
        if (callbackHeaders != null) {
            headers.putAll(callbackHeaders);
        }

        MediaLog.verbose("Ibis:DrmCb", "requesting key: " + callback.getDefaultLicenseUrl() + '(' + uuid + ')');

        // Only a default. PlayReadyCallback already sets text/xml unless a configured header
        // replaces it.
        if (!headers.containsKey("Content-Type")) {
            com.google.android.exoplayer2.drm.c.a(headers, "Content-Type", "application/octet-stream");
        }

        AppSettings s = AppSettings.getInstance();

        boolean withRetry = l0.a(s.getSetting("drm.config.retry"), false);
        int maxCount = l0.a(s.getSetting("drm.config.retry_count"),0);
        int interval = l0.a(s.getSetting("drm.config.retry_interval"),0);
        int maxRedirects = l0.a(s.getSetting("drm.config.max_redirects"),5);

        // Applied after the callback headers and the default Content-Type.
        String httpHeaders = s.getSetting("drm.config.http.headers");
        if (!TextUtils.isEmpty(httpHeaders)) {
            com.google.android.exoplayer2.drm.c.a(headers, httpHeaders);
        }
        com.google.android.exoplayer2.drm.c client = new com.google.android.exoplayer2.drm.c(maxRedirects);
        com.google.android.exoplayer2.drm.c.a_2 res = client.b(url, headers, request.a());
        // Retrying needs drm.config.retry set. With retry_count 3 the loop runs i=1 and i=2, so
        // there are at most 3 requests in all; retry_count 0 or 1 gives no retry.
        if (!res.a() && withRetry) {
            // retry only on request timeout or service unavailable
            for (int i = 1; i < maxCount; i++) {
                if (res.a == 408 || res.a == 503) {
                    try {
                        // interval is in milliseconds. An interrupt is swallowed and the retry
                        // still goes ahead.
                        Thread.sleep(interval);
                    } catch (Exception ignored) { }
                    res = client.b(url, headers, request.a());
                    if (res.a()) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        // A failing status and its body are returned as well, so callers must check success
        // themselves.
        return new o.a_2(url, res.a, res.b, res.c);
    }

    @Override
    public Map<String, Object> a(UUID uuid) {
        DrmHttpClient callback = selectCallback(uuid);
        if (callback == null) {
            return null;
        }
        return callback.getMediaDrmProperties();
    }

    @Override
    public UUID a(UUID[] uuids, com.google.android.exoplayer2.drm.d.b[] list) throws UnsupportedOperationException, Exception {
        throw new UnsupportedOperationException("chooseSystem is not supported");
    }

    @Override
    public void a(UUID uuid, Throwable throwable) throws Exception {
    }

    /**
     * Posts the body the callback builds to the URL the callback builds. For Widevine that body is
     * empty and the request data travels in the URL.
     */
    @Override
    public byte[] a(UUID uuid, com.google.android.exoplayer2.drm.k.d request) throws Exception {

        DrmHttpClient callback = selectCallback(uuid);
        if (callback == null) {
            throw new UnsupportedDrmException(1);
        }

        String url = callback.executeProvisionRequest(request.b(), request.a());

        byte[] data = callback.executeKeyRequest(request.b(), request.a());
        Map<String, String> headers = request.c();
        // Two attempts, with a 1000 ms sleep after every attempt that neither succeeded nor got a
        // 4xx.
        int maxRetries = 2;
        final int timeout = 1000;

        IOException exception = null;

        Map<String, List<String>> mappedHeaders = new HashMap<>();
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                mappedHeaders.put(e.getKey(), Collections.singletonList(e.getValue()));
            }
        }

        com.google.android.exoplayer2.drm.c client = new com.google.android.exoplayer2.drm.c();
        com.google.android.exoplayer2.drm.c.a_2 res = null;
        for (int i = 0; i < maxRetries; i++) {
            // only an I/O error of the last attempt is rethrown
            exception = null;
            try {
                MediaLog.error("Ibis:DrmCb", "provisioning #" + (i + 1) + '/' + maxRetries);
                res = client.b(url, mappedHeaders, data);
                if (res.a()) {
                    break;
                }
                // A 4xx ends the loop at once; other failing statuses are retried.
                if (res.a / 100 == 4) {
                    MediaLog.verbose("Ibis:DrmCb", "provisioning error: HTTP " + res.a);
                    break;
                } else {
                    MediaLog.verbose("Ibis:DrmCb", "provisioning error: HTTP " + res.a);
                }
            } catch (IOException e) {
                exception = e;
                MediaLog.verbose("Ibis:DrmCb", "provisioning error: " + exception);
            }
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException ignored) {
                // An interrupt ends the retries and keeps the result of the last attempt.
                break;
            }
            MediaLog.verbose("Ibis:DrmCb", "retrying request");
        }
        // An I/O error from the last attempt takes precedence over any HTTP status.
        if (exception != null) {
            throw exception;
        }
        if (res.a()) {
            return res.c;
        }
        throw new IOException("HTTP status code " + res.a);
    }

    @Override
    public HashMap<String, String> b(UUID uuid) throws Exception {
        DrmHttpClient callback = selectCallback(uuid);
        if (callback == null) {
            throw new UnsupportedDrmException(1);
        }
        return callback.getRequestProperties();
    }

    @Override
    public byte[] b(UUID uuid, com.google.android.exoplayer2.drm.k.a_2 request, byte[] data) throws Exception {
        o.a_2 res = a(uuid, request, data);
        // Returns the body only for a successful response. A failure status yields null rather
        // than an exception.
        return res.a() ? res.d : null;
    }
}
