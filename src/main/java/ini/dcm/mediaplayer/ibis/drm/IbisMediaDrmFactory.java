package ini.dcm.mediaplayer.ibis.drm;

import android.content.Context;
import android.media.MediaDrm;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.drm.k;
import com.google.android.exoplayer2.drm.m;

import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.ibis.PlayerConfig;

import msdk2.CryptoSession;
import app.drm.playready.PlayReadyMediaDrm;

import java.util.UUID;

public class IbisMediaDrmFactory implements IbisDrmSessionManager.MediaDrmFactory<CryptoSession> {

    private final PlayerConfig config;
    private boolean deviceStoreEnabled;
    private String deviceStoreName;

    public IbisMediaDrmFactory(PlayerConfig config) {
        this.config = config;
        this.deviceStoreEnabled = false;
        this.deviceStoreName = null;
    }

    /**
     * Returns null instead of throwing while PlayReadyMediaDrm is uninitialized, so createMediaDrm
     * falls back to m.a.
     */
    private static k createSystemDrm(Context context, UUID uuid, String deviceStoreName) throws UnsupportedDrmException {
        if (PlayReadyMediaDrm.isInitialized()) {
            k drm = PlayReadyMediaDrm.create(uuid);
            drm.a("DeviceStoreName", deviceStoreName);
            return drm;
        }
        MediaLog.log("IbisMediaDrmFactory", "DRM setup not called");
        return null;
    }

    /**
     * The device store path needs three things: setDeviceStoreName to have been called, UUID C.e,
     * and PlayReadyMediaDrm available.
     */
    private boolean isDeviceStoreUsable(UUID uuid) {
        return deviceStoreEnabled && uuid.equals(C.e) && PlayReadyMediaDrm.isAvailable();
    }

    @Override
    public k createMediaDrm(Context context, UUID drmUuid) {
        try {
            if (isDeviceStoreUsable(drmUuid)) {
                k drm = createSystemDrm(context, drmUuid, deviceStoreName);
                if (drm != null) {
                    int offlineRefTime = config.drmOfflineTimeReference;
                    // A positive reference time is scaled by 1,000,000, so 5 becomes "5000000".
                    // Zero or a negative value sends an empty string.
                    drm.a("ReferenceTime", offlineRefTime > 0
                            ? Long.toString(1000000L * offlineRefTime)
                            : "");
                    drm.a("CheckExpiration", config.drmCheckExpiration ? "1" : "0");
                    return drm;
                }
            }
            return m.a(drmUuid, config.mediaDrmOption);
        } catch (UnsupportedDrmException e) {
            MediaLog.debug("IbisMediaDrmFactory", "Failed to instantiate an exoMediaDrm for uuid" + drmUuid + ".");
            // An unsupported scheme yields a new i instance instead of passing the exception on.
            return new com.google.android.exoplayer2.drm.i();
        }
    }

    /**
     * Turns on the device store path and returns this for chaining.
     */
    public IbisMediaDrmFactory setDeviceStoreName(String deviceStoreName) {
        this.deviceStoreName = deviceStoreName;
        this.deviceStoreEnabled = true;
        return this;
    }

    @Override
    public boolean isUuidSupported(UUID uuid) {
        return MediaDrm.isCryptoSchemeSupported(uuid) || isDeviceStoreUsable(uuid);
    }
}
