/*
 * Supplies PlayReady license settings read from AppSettings once, at construction: the server URL,
 * custom data and an optional header string. The custom data goes out both as the PRCustomData
 * request property and as the AcquireLicenseAssertion header. The provisioning and key hooks
 * return their input unchanged, so DrmLicenseCallback posts the original URL and data.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.text.TextUtils;

import ini.dcm.mediaplayer.AppSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayReadyCallback implements DrmHttpClient {

    private final String customData;
    private final String serverUrl;
    private final String httpHeader;

    public PlayReadyCallback() {
        AppSettings s = AppSettings.getInstance();
        this.customData = s.getSetting("LICACQ_CUSTOM_DATA");
        this.serverUrl = s.getSetting("LICACQ_SERVER_URL");
        this.httpHeader = s.getSetting("LICACQ_HTTP_HEADER");
    }

    @Override
    public String getLicenseServerUrl() {
        return serverUrl;
    }

    @Override
    public String executeProvisionRequest(String licenseServerUrl, byte[] provisionData) {
        return licenseServerUrl;
    }

    @Override
    public HashMap<String, String> getRequestProperties() {
        HashMap<String, String> propertyMap = new HashMap<>(1);
        propertyMap.put("PRCustomData", customData);
        return propertyMap;
    }

    @Override
    public byte[] executeKeyRequest(final String licenseServerUrl, final byte[] keyData) {
        return keyData;
    }

    /**
     * DrmLicenseCallback sends these as the headers of its key POST.
     */
    @Override
    public Map<String, List<String>> getResponseHeaders() {
        final HashMap<String, List<String>> headers = new HashMap<>();

        // a configured HTTP header replaces the default SOAP headers
        if (!TextUtils.isEmpty(httpHeader)) {
            // When the configured header string is set, the SOAPAction and Content-Type defaults
            // are not added.
            DrmUtil.parseHeaders(headers, httpHeader);
        } else {
            DrmUtil.addHeader(
                    headers,
                    "SOAPAction",
                    "\"http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense\""
            );
            DrmUtil.addHeader(
                    headers,
                    "Content-Type",
                    "text/xml; charset=utf-8"
            );
        }

        if (!customData.isEmpty()) {
            // Added even when the parsed header string already has this header.
            DrmUtil.addHeader(headers, "AcquireLicenseAssertion", customData);
        }

        // User-Agent is added only when the parsed header string did not set one.
        DrmUtil.addHeaderIfAbsent(
                headers,
                "User-Agent",
                Config.getUserAgent()
        );
        return headers;
    }

    @Override
    public Map<String, Object> getMediaDrmProperties() {
        return null;
    }

    @Override
    public String getDefaultLicenseUrl() {
        // A fixed label used only in DrmLicenseCallback's log line.
        return "MediaDrm/PlayReady";
    }
}
