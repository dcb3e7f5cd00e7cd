package ini.dcm.mediaplayer.ibis.drm;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The licence callback IbisDrmSession drives: ExoPlayer's MediaDrmCallback plus the MediaDrm
 * properties, the system choice, the key request properties, the result report, and a key request
 * that carries the init data and answers with the whole HTTP exchange.
 */
public interface IbisMediaDrmCallback extends MediaDrmCallback {
    Map<String, Object> getMediaDrmProperties(UUID uuid);

    UUID chooseSystem(UUID[] uuids, DrmInitData.SchemeData[] list) throws Exception;

    HashMap<String, String> getRequestProperties(UUID uuid) throws Exception;

    /** Told of each key request's end, with the error or null. */
    default void onKeyResult(UUID uuid, Throwable error) throws Exception {
    }

    /**
     * Sends the key request; an HTTP status the server refused with comes back as the key info
     * of the failed exchange instead of an exception.
     */
    default DrmKeyInfo executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request, byte[] initData) throws Exception {
        try {
            return new DrmKeyInfo(200, null, executeKeyRequest(uuid, request), request.getLicenseServerUrl(), false);
        } catch (MediaDrmCallbackException e) {
            if (!(e.getCause() instanceof HttpDataSource.InvalidResponseCodeException)) {
                throw e;
            }
            HttpDataSource.InvalidResponseCodeException cause = (HttpDataSource.InvalidResponseCodeException) e.getCause();
            return new DrmKeyInfo(cause.responseCode, cause.headerFields, cause.responseBody, e.dataSpec.uri.toString(), false);
        }
    }
}
