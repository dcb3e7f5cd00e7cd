package ini.dcm.mediaplayer.ibis.drm;

import java.util.List;
import java.util.Map;

/**
 * What a licence exchange left behind: the HTTP status, response headers and body, the licence
 * URL, and whether the keys were restored from an offline licence instead of downloaded.
 */
public class DrmKeyInfo {
    public final int statusCode;
    public final Map<String, List<String>> headers;
    public final byte[] body;
    public final String url;
    public final boolean restored;

    public DrmKeyInfo(int statusCode, Map<String, List<String>> headers, byte[] body, String url, boolean restored) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
        this.url = url;
        this.restored = restored;
    }
}
