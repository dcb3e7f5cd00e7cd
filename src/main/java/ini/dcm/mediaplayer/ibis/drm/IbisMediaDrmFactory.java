/*
 * Creates the ExoMediaDrm for a DRM UUID. Once setDeviceStoreName has been called, PlayReady
 * requests go to an initialized PlayReadyMediaDrm that is given the store name, a reference time
 * and the expiry-check flag from PlayerConfig. In every other case, including an uninitialized
 * PlayReadyMediaDrm, a FrameworkMediaDrm is created. An unsupported scheme yields a
 * DummyExoMediaDrm instead of an exception.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.content.Context;
import android.media.MediaDrm;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.decoder.CryptoConfig;
import com.google.android.exoplayer2.drm.DummyExoMediaDrm;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;

import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.ibis.PlayerConfig;

import app.drm.playready.PlayReadyMediaDrm;

import java.util.UUID;

public class IbisMediaDrmFactory implements MediaDrmFactory<CryptoConfig> {

    private final PlayerConfig config;
    /**
     * Becomes true only through setDeviceStoreName and is never reset in this class.
     */
    private boolean deviceStoreEnabled;
    private String deviceStoreName;

    public IbisMediaDrmFactory(PlayerConfig config) {
        this.config = config;
        this.deviceStoreEnabled = false;
        this.deviceStoreName = null;
    }

    /**
     * Returns null instead of throwing while PlayReadyMediaDrm is uninitialized, so createMediaDrm
     * falls back to FrameworkMediaDrm.
     */
    private static ExoMediaDrm createSystemDrm(Context context, UUID uuid, String deviceStoreName) throws UnsupportedDrmException {
        if (PlayReadyMediaDrm.isInitialized()) {
            ExoMediaDrm drm = PlayReadyMediaDrm.create(uuid);
            drm.setPropertyString("DeviceStoreName", deviceStoreName);
            return drm;
        }
        MediaLog.info("IbisMediaDrmFactory", "DRM setup not called");
        return null;
    }

    /**
     * The device store path needs three things: setDeviceStoreName to have been called, the PlayReady UUID,
     * and PlayReadyMediaDrm available.
     */
    private boolean isDeviceStoreUsable(UUID uuid) {
        return deviceStoreEnabled && uuid.equals(C.PLAYREADY_UUID) && PlayReadyMediaDrm.isAvailable();
    }

    @Override
    public ExoMediaDrm createMediaDrm(Context context, UUID drmUuid) {
        try {
            if (isDeviceStoreUsable(drmUuid)) {
                ExoMediaDrm drm = createSystemDrm(context, drmUuid, deviceStoreName);
                if (drm != null) {
                    int offlineRefTime = config.drmOfflineTimeReference;
                    // The long literal keeps the product from overflowing int: for example, 5000
                    // gives "5000000000". A value of zero or below sends an empty string.
                    drm.setPropertyString("ReferenceTime", offlineRefTime > 0
                            ? Long.toString(1000000L * offlineRefTime)
                            : "");
                    drm.setPropertyString("CheckExpiration", config.drmCheckExpiration ? "1" : "0");
                    return drm;
                }
            }
            return FrameworkMediaDrm.newInstance(drmUuid);
        } catch (UnsupportedDrmException e) {
            MediaLog.debug("IbisMediaDrmFactory", "Failed to instantiate an exoMediaDrm for uuid" + drmUuid + ".");
            // An unsupported scheme yields a new DummyExoMediaDrm instead of passing the exception on.
            return new DummyExoMediaDrm();
        }
    }

    /**
     * Any call enables the device store path, even one with a null name. Returns this, so calls
     * can be chained.
     */
    public IbisMediaDrmFactory setDeviceStoreName(String deviceStoreName) {
        this.deviceStoreName = deviceStoreName;
        this.deviceStoreEnabled = true;
        return this;
    }

    @Override
    public boolean isSupported(UUID uuid) {
        // PlayReady counts as supported when the device store path is usable, even if the platform
        // MediaDrm does not report the scheme.
        return MediaDrm.isCryptoSchemeSupported(uuid) || isDeviceStoreUsable(uuid);
    }
}
