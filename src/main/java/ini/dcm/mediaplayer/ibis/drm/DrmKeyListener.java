package ini.dcm.mediaplayer.ibis.drm;

import com.google.android.exoplayer2.drm.f;

import java.util.UUID;

public interface DrmKeyListener {
    void onDrmKeyRequest(byte[] data);
    void onDrmKeysLoaded(UUID sessionId, f.c drmKeyInfo);
    void onDrmKeysLoadStarted(UUID sessionId);

    void onDrmSessionManagerError(Exception error, f.c drmKeyInfo, boolean isUnrecoverable);
    /**
     * Empty defaults let listeners skip the removal and restore events.
     */
    default void onDrmKeysRemoved() {}
    default void onDrmKeysRestored() {}
}
