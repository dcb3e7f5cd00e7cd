/*
 * Connects the player's DRM callback interface to a Plugin that fetches licenses asynchronously,
 * and does device provisioning itself over HTTP. chooseSystem keeps the offered schemes that
 * MediaDrm supports, sorts them by the plugin's supported-UUID order, lets the plugin pick one and
 * stores that pick's customData. The key-request methods then give the plugin a request built from
 * the configured or server license URL plus that customData, and block on this object's monitor
 * until notifyKeyResponse or notifyKeyError wakes them. mResponse, mErrorCode and mErrorMessage
 * are the state shared between the waiting caller and those notifications, and each request clears
 * them first. Provisioning posts the request to its default URL, with at most two attempts.
 */
package ini.dcm.mediaplayer.ibis;

import android.media.MediaDrm;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.ibis.drm.DrmKeyInfo;
import ini.dcm.mediaplayer.ibis.drm.IbisMediaDrmCallback;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.plugin.UserPluginException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PluginDrmCallback implements IbisMediaDrmCallback {
    /**
     * Counts constructed instances. Each constructor takes the next value as its mRequestId, so
     * the first instance gets 1 and the third gets 3.
     */
    private static int instanceCounter = 0;
    /**
     * Null until chooseSystem stores the selected entry's value. It is then sent with every
     * provideLicense call, and getRequestProperties uses it as the PlayReady header value.
     */
    private String customData;
    private String mOrigin;
    private Plugin mPlugin;
    /**
     * License bytes written by notifyKeyResponse. Null means no answer has arrived yet for the
     * current request.
     */
    private byte[] mResponse = null;
    /**
     * Non-zero means the plugin reported a failure for the current request. Zero, together with a
     * null message, is the no-error state.
     */
    private int mErrorCode = 0;
    private String mErrorMessage = null;
    /**
     * Task id passed to both provideLicense and reportStatus. It is fixed per instance, so every
     * request made through one callback shares it.
     */
    private int mRequestId;

    /**
     * Thrown by chooseSystem when the plugin's chosen entry has a null or unparsable uuid, so a
     * bad choice is kept apart from the case where no system was chosen, which returns null.
     */
    public static class InvalidUuidSelectionException extends Exception {
        private InvalidUuidSelectionException(String message) {
            super(message);
        }
    }

    /**
     * Orders candidate entries by where their UUID sits in the plugin's getSupportedUuids array,
     * so an earlier position means a higher priority.
     */
    private class UuidComparator implements Comparator<Plugin.KeyResponse> {
        private final List<UUID> uuidOrder;

        UuidComparator(Plugin plugin) {
            this.uuidOrder = Arrays.asList(plugin.getSupportedUuids());
        }

        /**
         * indexOf gives -1 for a UUID missing from the list, so such entries sort first. With the
         * list [A, B], compare(X, B) is -1 - 1 = -2, which puts X before B.
         */
        @Override // java.util.Comparator
        public int compare(Plugin.KeyResponse keyResponse, Plugin.KeyResponse keyResponse2) {
            // uuid holds a UUID string, so UUID.fromString throws if it does not parse.
            return this.uuidOrder.indexOf(UUID.fromString(keyResponse.uuid)) - this.uuidOrder.indexOf(UUID.fromString(keyResponse2.uuid));
        }
    }

    /**
     * The origin is kept only for the Widevine MediaDrm properties.
     */
    public PluginDrmCallback(Plugin plugin, String origin) {
        this.mPlugin = plugin;
        this.mOrigin = origin;
        this.mRequestId = ++instanceCounter;
    }

    /**
     * Both fields are read by the key-request paths after their wait ends. Passing (0, null) marks
     * a fresh request as having no error.
     */
    private void setError(int errorCode, String errorMessage) {
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
    }

    /**
     * Registers a listener that routes the plugin's answers to this object, then either bypasses
     * the plugin or sends it a license request and blocks. It returns status 200, the license
     * bytes and the URL that was used.
     */
    @Override
    public DrmKeyInfo executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request, byte[] initData) throws Exception {
        // The new listener replaces any earlier one on the shared plugin. Both callbacks ignore
        // taskId, so any answer wakes this object's waiter.
        this.mPlugin.setKeyListener(new Plugin.KeyListener() { // from class: ini.dcm.mediaplayer.ibis.PluginDrmCallback.1
            @Override // ini.dcm.mediaplayer.ibis.plugin.Plugin.KeyListener
            public void onKeyError(int taskId, int errorCode, String errorReason) {
                PluginDrmCallback.this.notifyKeyError(errorCode, errorReason);
            }

            @Override // ini.dcm.mediaplayer.ibis.plugin.Plugin.KeyListener
            public void onKeyResponse(int taskId, byte[] response) {
                PluginDrmCallback.this.notifyKeyResponse(response);
            }
        });
        String licenseUrl = null;
        // Empty request data with a URL starting "bypass:" returns at once without calling the
        // plugin. The DrmKeyInfo then carries the empty data and that URL.
        if (request.getData().length == 0 && request.getLicenseServerUrl() != null && request.getLicenseServerUrl().startsWith("bypass:")) {
            return new DrmKeyInfo(200, null, request.getData(), request.getLicenseServerUrl(), false);
        }
        // A configured license URL for PlayReady or Widevine takes precedence; request.getLicenseServerUrl() is only the fallback.
        if (uuid.equals(C.PLAYREADY_UUID)) {
            licenseUrl = this.mPlugin.getConfiguration().getString("plugin.drm.playready.license.url");
        } else if (uuid.equals(C.WIDEVINE_UUID)) {
            licenseUrl = this.mPlugin.getConfiguration().getString("plugin.drm.widevine.license.url");
        }
        if (licenseUrl == null) {
            licenseUrl = request.getLicenseServerUrl();
        }
        Plugin.KeyRequest keyRequest = new Plugin.KeyRequest(licenseUrl, request.getData());
        // Clearing the leftover error and response before the call stops an earlier request's
        // result from ending this wait at once.
        setError(0, null);
        this.mResponse = null;
        // The KeyResponse carries the UUID as a string, the caller's initData and the customData
        // that chooseSystem stored.
        this.mPlugin.provideLicense(this.mRequestId, keyRequest, new Plugin.KeyResponse(uuid.toString(), initData, this.customData));
        // Block until the plugin delivers a license or reports an error.
        synchronized (this) {
            // The condition is checked under the lock, so no wait happens if the plugin already
            // answered, for example from inside provideLicense.
            if (this.mResponse == null && this.mErrorCode == 0) {
                wait();
            }
        }
        if (this.mErrorCode != 0) {
            // An error without text gets a default message, so code 503 becomes "network error
            // 503".
            if (TextUtils.isEmpty(this.mErrorMessage)) {
                this.mErrorMessage = "network error " + this.mErrorCode;
            }
            throw new UserPluginException(this.mErrorCode, this.mErrorMessage);
        }
        return new DrmKeyInfo(200, null, this.mResponse, licenseUrl, false);
    }

    @Override
    public Map<String, Object> getMediaDrmProperties(UUID uuid) {
        // Only Widevine gets the origin entry. Every other UUID gets null.
        if (uuid.equals(C.WIDEVINE_UUID)) {
            // A map of one entry, keyed "origin", with the value given to the constructor.
            HashMap hashMap = new HashMap(1);
            hashMap.put("origin", this.mOrigin);
            return hashMap;
        } else if (uuid.equals(C.PLAYREADY_UUID)) {
            return null;
        } else {
            return null;
        }
    }

    @Override
    public UUID chooseSystem(UUID[] uuids, DrmInitData.SchemeData[] schemeDatas) throws Exception {
        List arrayList = new ArrayList();
        for (int i = 0; i < uuids.length; i++) {
            UUID uuid = uuids[i];
            DrmInitData.SchemeData schemeData = schemeDatas[i];
            // Schemes the device's MediaDrm cannot handle are only logged and never reach the
            // plugin.
            if (MediaDrm.isCryptoSchemeSupported(uuid)) {
                String customData = null;
                if (uuid.equals(C.PLAYREADY_UUID)) {
                    // Each supported scheme gets its own configured customData. Schemes other than
                    // PlayReady and Widevine get null.
                    customData = this.mPlugin.getConfiguration().getString("plugin.drm.playready.license.customData");
                } else if (uuid.equals(C.WIDEVINE_UUID)) {
                    customData = this.mPlugin.getConfiguration().getString("plugin.drm.widevine.license.customData");
                }
                arrayList.add(new Plugin.KeyResponse(uuid.toString(), schemeData.data, customData));
            } else {
                MediaLog.warn("Ibis.Callback", "found unsupported scheme: " + uuid.toString());
            }
        }
        if (arrayList.isEmpty()) {
            MediaLog.error("Ibis.Callback", "no supported uuid");
            return null;
        }
        // Sorting before selectResponse hands the plugin its candidates in its own preference
        // order.
        Collections.sort(arrayList, new UuidComparator(this.mPlugin));
        Plugin.KeyResponse selectResponse = this.mPlugin.selectResponse((Plugin.KeyResponse[]) arrayList.toArray(new Plugin.KeyResponse[arrayList.size()]));
        if (selectResponse == null) {
            MediaLog.error("Ibis.Callback", "plugin didn't choose a protection system");
            return null;
        }
        // The chosen entry's value is kept as customData for later license requests and for the
        // headers built in getRequestProperties.
        this.customData = selectResponse.customData;
        // A null or unparsable uuid throws InvalidUuidSelectionException instead of returning
        // null.
        if (selectResponse.uuid != null) {
            try {
                return UUID.fromString(selectResponse.uuid);
            } catch (IllegalArgumentException unused) {
                throw new InvalidUuidSelectionException("invalid UUID " + selectResponse.uuid);
            }
        } else {
            throw new InvalidUuidSelectionException("UUID in the selected ContentProtection is null");
        }
    }

    /**
     * The error is stored first, so the woken thread sees a non-zero code and throws
     * UserPluginException.
     */
    public void notifyKeyError(int errorCode, String errorMessage) {
        setError(errorCode, errorMessage);
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void onKeyResult(UUID uuid, Throwable th) throws Exception {
        // Reports the outcome of request mRequestId to the plugin. A null Throwable reports a
        // default Status.
        if (th != null) {
            // PlayerError.from turns the Throwable into a numeric code, and the message is
            // th.toString().
            this.mPlugin.reportStatus(this.mRequestId, new Plugin.Status(PlayerError.from(th).code, th.toString()));
        } else {
            this.mPlugin.reportStatus(this.mRequestId, new Plugin.Status());
        }
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        // Any failure other than MediaDrmCallbackException is wrapped in one with an empty URI,
        // empty headers and 0 bytes loaded, so callers only see the interface's exception type.
        try {
            return provision(uuid, request);
        } catch (MediaDrmCallbackException e) {
            throw e;
        } catch (Exception e) {
            throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(Uri.EMPTY).build(), Uri.EMPTY, Collections.emptyMap(), 0, e);
        }
    }

    /**
     * Builds the URL, body and headers for the scheme, posts with at most two attempts, and
     * returns the response body or throws.
     */
    private byte[] provision(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception {
        Map<String, List<String>> map;
        byte[] body;
        String url = request.getDefaultUrl();
        byte[] data = request.getData();
        HashMap hashMap = new HashMap();
        Map<String, String> c2 = Collections.emptyMap();
        if (c2 != null) {
            for (Map.Entry<String, String> entry : c2.entrySet()) {
                hashMap.put(entry.getKey(), Collections.singletonList(entry.getValue()));
            }
        }
        // For Widevine the request bytes go into the URL as a signedRequest query parameter and the
        // body is empty. new String uses the platform default charset.
        if (uuid.equals(C.WIDEVINE_UUID)) {
            url = url + "&signedRequest=" + new String(data);
            body = new byte[0];
            map = hashMap;
        } else {
            if (uuid.equals(C.PLAYREADY_UUID)) {
            }
            body = data;
            map = hashMap;
        }
        IOException iOException = null;
        HttpResponse response = null;
        // Runs at most two attempts. A 2xx or 4xx status ends the loop at once, while a 5xx status
        // or an IOException sleeps one second and tries again. An interrupt during the sleep stops
        // retrying. Two 503 answers in a row end in an IOException "HTTP status code 503".
        for (int i = 0; i < 2; i++) {
            try {
                MediaLog.info("Ibis.Callback", "provisioning #" + (i + 1) + "/2");
                response = post(url, map, body);
                // A response arriving clears an IOException from the earlier attempt, so the final
                // outcome reflects only the last attempt.
                iOException = null;
                if (response.isSuccessful()) {
                    break;
                } else if (response.status / 100 == 4) {
                    MediaLog.warn("Ibis.Callback", "provisioning error: HTTP " + response.status);
                    break;
                } else {
                    MediaLog.warn("Ibis.Callback", "provisioning error: HTTP " + response.status);
                }
            } catch (IOException e) {
                iOException = e;
                MediaLog.warn("Ibis.Callback", "provisioning error: " + iOException);
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException unused) {
                break;
            }
            MediaLog.warn("Ibis.Callback", "retrying request");
        }
        // If iOException is null here, response was assigned by the last attempt.
        if (iOException == null) {
            if (response.isSuccessful()) {
                return response.body;
            }
            throw new IOException("HTTP status code " + response.status);
        }
        throw iOException;
    }

    @Override
    public HashMap<String, String> getRequestProperties(UUID uuid) throws Exception {
        String headerName;
        HashMap<String, String> hashMap = new HashMap<>();
        if (uuid.equals(C.WIDEVINE_UUID)) {
            headerName = "";
        } else {
            // Only PlayReady has a header name, so only PlayReady gets a header, and only when customData is
            // non-empty.
            headerName = uuid.equals(C.PLAYREADY_UUID) ? "PRCustomData" : null;
        }
        // PlayReady with customData "abc" yields {PRCustomData=abc}. Widevine's empty name and
        // every other scheme's null name yield an empty map.
        if (!TextUtils.isEmpty(headerName) && !TextUtils.isEmpty(this.customData)) {
            hashMap.put(headerName, this.customData);
        }
        return hashMap;
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        try {
            return requestLicense(uuid, request, null);
        } catch (Exception e) {
            throw new MediaDrmCallbackException(new DataSpec.Builder().setUri(Uri.EMPTY).build(), Uri.EMPTY, Collections.emptyMap(), 0, e);
        }
    }

    /**
     * Works like the three-argument executeKeyRequest but has no bypass check and returns the
     * bytes alone. It shares the same fields and monitor, so two requests at once on one instance
     * would overwrite each other's state.
     */
    private byte[] requestLicense(UUID uuid, ExoMediaDrm.KeyRequest request, byte[] initData) throws Exception {
        this.mPlugin.setKeyListener(new Plugin.KeyListener() { // from class: ini.dcm.mediaplayer.ibis.PluginDrmCallback.2
            @Override // ini.dcm.mediaplayer.ibis.plugin.Plugin.KeyListener
            public void onKeyError(int taskId, int errorCode, String errorReason) {
                PluginDrmCallback.this.notifyKeyError(errorCode, errorReason);
            }

            @Override // ini.dcm.mediaplayer.ibis.plugin.Plugin.KeyListener
            public void onKeyResponse(int taskId, byte[] response) {
                PluginDrmCallback.this.notifyKeyResponse(response);
            }
        });
        String licenseUrl = null;
        if (uuid.equals(C.PLAYREADY_UUID)) {
            licenseUrl = this.mPlugin.getConfiguration().getString("plugin.drm.playready.license.url");
        } else if (uuid.equals(C.WIDEVINE_UUID)) {
            licenseUrl = this.mPlugin.getConfiguration().getString("plugin.drm.widevine.license.url");
        }
        if (licenseUrl == null) {
            licenseUrl = request.getLicenseServerUrl();
        }
        Plugin.KeyRequest keyRequest = new Plugin.KeyRequest(licenseUrl, request.getData());
        setError(0, null);
        this.mResponse = null;
        this.mPlugin.provideLicense(this.mRequestId, keyRequest, new Plugin.KeyResponse(uuid.toString(), initData, this.customData));
        // Block until the plugin delivers a license or reports an error.
        synchronized (this) {
            if (this.mResponse == null && this.mErrorCode == 0) {
                wait();
            }
        }
        if (this.mErrorCode != 0) {
            if (TextUtils.isEmpty(this.mErrorMessage)) {
                this.mErrorMessage = "network error " + this.mErrorCode;
            }
            throw new UserPluginException(this.mErrorCode, this.mErrorMessage);
        }
        return this.mResponse;
    }

    /**
     * Called through the plugin's KeyListener. It stores the bytes and wakes the thread blocked in
     * a key request.
     */
    public void notifyKeyResponse(byte[] response) {
        synchronized (this) {
            this.mResponse = response;
            notifyAll();
        }
    }

    /** A provisioning exchange: the HTTP status and the body. */
    private static final class HttpResponse {
        final int status;
        final byte[] body;

        HttpResponse(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        /**
         * Any 2xx status counts as success, so 204 / 100 == 2 passes and 302 does not.
         */
        boolean isSuccessful() {
            return status / 100 == 2;
        }
    }

    /**
     * Sends body as a POST with each header's values joined by commas. It reads the input stream
     * for 2xx and the error stream otherwise, using an empty body when there is no stream. The
     * connection is always disconnected, and connect or write failures propagate as IOException.
     */
    private static HttpResponse post(String url, Map<String, List<String>> headers, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                connection.setRequestProperty(e.getKey(), TextUtils.join(",", e.getValue()));
            }
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(status, in == null ? new byte[0] : Util.toByteArray(in));
        } finally {
            connection.disconnect();
        }
    }
}
