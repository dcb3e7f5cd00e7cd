/*
 * Supplies Widevine settings. The license URL, header string and custom data are read from
 * AppSettings on every call, while the URL given to the constructor is exposed only as the
 * "origin" MediaDrm property. For provisioning, the data is moved into the URL and the POST body
 * is left empty.
 */
package ini.dcm.mediaplayer.ibis.drm;

import ini.dcm.mediaplayer.AppSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WidevineCallback implements DrmHttpClient {

    private String licenseServerUrl;

    public WidevineCallback(String licenseServerUrl) {
        this.licenseServerUrl = licenseServerUrl;
    }

    @Override
    public String getLicenseServerUrl() {
        // Read on every call, so a changed setting applies without building a new instance.
        return AppSettings.getInstance().getSetting("WV_LICACQ_SERVER_URL");
    }

    @Override
    public String executeProvisionRequest(String licenseServerUrl, byte[] provisionData) {
        // The data is decoded with the platform default charset: for example, URL "U" and the
        // bytes of "abc" give "U&signedRequest=abc".
        return licenseServerUrl + "&signedRequest=" + new String(provisionData);
    }

    @Override
    public HashMap<String, String> getRequestProperties() {
        return null;
    }

    @Override
    public byte[] executeKeyRequest(String licenseServerUrl, byte[] keyData) {
        // DrmLicenseCallback posts this empty array as the provisioning body.
        return new byte[0];
    }


    @Override
    public Map<String, List<String>> getResponseHeaders() throws Exception {
        HashMap<String, List<String>> callbackHeaders = new HashMap<>();
        AppSettings s = AppSettings.getInstance();
        String httpHeader = s.getSetting("WV_LICACQ_HTTP_HEADER");
        String customData = s.getSetting("WV_LICACQ_CUSTOM_DATA");

        if (!httpHeader.isEmpty()) {
            DrmUtil.parseHeaders(callbackHeaders, httpHeader);
        }

        if (!customData.isEmpty()) {
            // Unlike PlayReady, the assertion is added only when the parsed header string did not
            // already set one.
            DrmUtil.addHeaderIfAbsent(callbackHeaders, "AcquireLicenseAssertion", customData);
        }

        DrmUtil.addHeaderIfAbsent(
                callbackHeaders,
                "User-Agent",
                Config.getUserAgent()
        );
        return callbackHeaders;
    }

    @Override
    public Map<String, Object> getMediaDrmProperties() {
        Map<String, Object> propertyMap = new HashMap<>(1);
        propertyMap.put("origin", licenseServerUrl);
        return propertyMap;
    }

    @Override
    public String getDefaultLicenseUrl() {
        return "MediaDrm/Widevine";
    }

}
