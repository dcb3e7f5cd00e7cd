/*
 * Callbacks for key-request, key-load and error events, keyed by a session UUID; the removal and
 * restore callbacks do nothing unless overridden.
 */
package ini.dcm.mediaplayer.ibis.drm;

import java.util.UUID;

public interface DrmKeyListener {
    void onDrmKeyRequest(byte[] data);
    void onDrmKeysLoaded(UUID sessionId, DrmKeyInfo drmKeyInfo);
    void onDrmKeysLoadStarted(UUID sessionId);

    void onDrmSessionManagerError(Exception error, DrmKeyInfo drmKeyInfo, boolean isUnrecoverable);
    default void onDrmKeysRemoved() {}
    default void onDrmKeysRestored() {}
}
