/*
 * Contract for the network side of DRM: sending provisioning and key requests to a URL with a
 * body, and supplying the request headers, server URLs, response headers and MediaDrm properties
 * used around them.
 */
package ini.dcm.mediaplayer.ibis.drm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface DrmHttpClient {
    public String executeProvisionRequest(String url, byte[] data);
    public byte[] executeKeyRequest(String url, byte[] data);
    public HashMap<String, String> getRequestProperties();
    public String getLicenseServerUrl();
    public String getDefaultLicenseUrl();
    public Map<String, List<String>> getResponseHeaders() throws Exception;
    public Map<String, Object> getMediaDrmProperties();
}
