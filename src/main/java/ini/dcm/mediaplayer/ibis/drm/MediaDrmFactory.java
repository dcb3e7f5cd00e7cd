package ini.dcm.mediaplayer.ibis.drm;

import android.content.Context;

import com.google.android.exoplayer2.decoder.CryptoConfig;
import com.google.android.exoplayer2.drm.ExoMediaDrm;

import java.util.UUID;

/**
 * Creates the ExoMediaDrm for a scheme UUID (IbisMediaDrmFactory). IbisDrmSessionManager,
 * IbisDrmSessionManager2 and AcquireLicenseManager take one.
 */
public interface MediaDrmFactory<T extends CryptoConfig> {
    boolean isSupported(UUID uuid);
    ExoMediaDrm createMediaDrm(Context context, UUID uuid);
}
