/*
 * Implements ExoPlayer's ExoMediaDrm for the PlayReady scheme by forwarding sessions, key and
 * provisioning requests, properties and license storage calls to one PlayReadyDrmProxy per
 * instance. Static initialize passes the context and license server URL to the proxy layer and
 * records that in a shared flag, and create accepts only the PlayReady UUID. getKeyRequest
 * reshapes scheme data through selectSchemeData, fixInitData and fixMimeType before forwarding it.
 * createCryptoConfig builds a PlayReadyCryptoSession per session id, and createLicense wraps a
 * fetched license in LicenseInfo.
 */
package app.drm.playready;

import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.os.PersistableBundle;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.decoder.CryptoConfig;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayReadyMediaDrm implements ExoMediaDrm {
    /**
     * Shared by all instances. It is set before the proxy call in initialize, so it stays true
     * even when PlayReadyDrmProxy.initialize throws.
     */
    private static boolean initialized;
    private final String tag;
    private final PlayReadyDrmProxy proxy;

    /**
     * Picks or builds the one SchemeData to send. Any UUID other than Widevine takes the first
     * entry. For Widevine on API 28+ with several entries, all entries are concatenated when they
     * share mime type and license server URL and every payload is a PSSH atom; for example, PSSH
     * boxes of 40 and 52 bytes become one 92-byte payload in list order. Otherwise the first entry
     * whose PSSH version is 0 (below API 23) or 1 (API 23+) wins, falling back to the first entry.
     * An empty list throws IndexOutOfBoundsException.
     */
    private static DrmInitData.SchemeData selectSchemeData(UUID uuid, List<DrmInitData.SchemeData> list) {
        if (!C.WIDEVINE_UUID.equals(uuid)) {
            return list.get(0);
        } else if (Util.SDK_INT >= 28 && list.size() > 1) {
            // Entries sharing mime type and license server with PSSH data are merged into one.
            DrmInitData.SchemeData firstData = list.get(0);
            int concatenatedDataLength = 0;
            boolean canConcatenateData = true;
            for (int i = 0; i < list.size(); i++) {
                DrmInitData.SchemeData schemeData = list.get(i);
                // A single mismatch stops merging entirely, so a partial concatenation is never
                // returned.
                if (!Util.areEqual(schemeData.mimeType, firstData.mimeType) || !Util.areEqual(schemeData.licenseServerUrl, firstData.licenseServerUrl) || !PsshAtomUtil.isPsshAtom(schemeData.data)) {
                    canConcatenateData = false;
                    break;
                } else {
                    concatenatedDataLength += schemeData.data.length;
                }
            }
            if (canConcatenateData) {
                byte[] concatenatedData = new byte[concatenatedDataLength];
                int concatenatedDataIndex = 0;
                for (int i2 = 0; i2 < list.size(); i2++) {
                    byte[] data = list.get(i2).data;
                    int length = data.length;
                    System.arraycopy(data, 0, concatenatedData, concatenatedDataIndex, length);
                    concatenatedDataIndex += length;
                }
                return firstData.copyWithData(concatenatedData);
            }
        }
        for (int i3 = 0; i3 < list.size(); i3++) {
            DrmInitData.SchemeData schemeData2 = list.get(i3);
            // parseVersion returns -1 for data that is not a PSSH atom, so such entries match
            // neither branch.
            int cencHeadersIndex = PsshAtomUtil.parseVersion(schemeData2.data);
            if ((Util.SDK_INT < 23 && cencHeadersIndex == 0) || (Util.SDK_INT >= 23 && cencHeadersIndex == 1)) {
                return schemeData2;
            }
        }
        return list.get(0);
    }

    private static String fixMimeType(UUID uuid, String mimeType) {
        // Returns "cenc" only when all three hold: API below 26, the ClearKey UUID, and a
        // video/mp4 or audio/mp4 mime type. For example, ClearKey with video/mp4 on API 24 gives
        // "cenc", while the same on API 26 keeps video/mp4.
        return (Util.SDK_INT >= 26 || !C.CLEARKEY_UUID.equals(uuid) || (!"video/mp4".equals(mimeType) && !"audio/mp4".equals(mimeType))) ? mimeType : "cenc";
    }

    public static PlayReadyMediaDrm create(UUID uuid) throws UnsupportedDrmException {
        if (!C.PLAYREADY_UUID.equals(uuid)) {
            // Any other scheme is rejected before a proxy is built.
            throw new UnsupportedDrmException(1);
        }
        try {
            return new PlayReadyMediaDrm();
        } catch (Exception e) {
            throw new UnsupportedDrmException(2, e);
        }
    }

    private PlayReadyMediaDrm() throws ReflectiveOperationException {
        this.tag = "PlayReadyDRM";
        this.proxy = new PlayReadyDrmProxy();
        MediaLog.info("PlayReadyDRM", "DmrInternal_created");
    }

    public static void initialize(Context context, String licenseServerUrl) throws IOException, UnsatisfiedLinkError {
        initialized = true;
        PlayReadyDrmProxy.initialize(context, licenseServerUrl);
    }

    private static byte[] fixInitData(UUID uuid, byte[] initData) {
        // Strips the PSSH header down to the scheme-specific payload for Widevine below API 21, or
        // for PlayReady on the three device models listed for one manufacturer.
        if ((Util.SDK_INT < 21 && C.WIDEVINE_UUID.equals(uuid)) || (C.PLAYREADY_UUID.equals(uuid) && "Amazon".equals(Util.MANUFACTURER) && ("AFTB".equals(Util.MODEL) || "AFTS".equals(Util.MODEL) || "AFTM".equals(Util.MODEL)))) {
            byte[] headerStripped = PsshAtomUtil.parseSchemeSpecificData(initData, uuid);
            // parseSchemeSpecificData gives null when the data is not a PSSH atom for this UUID;
            // in that case the original bytes are kept.
            if (headerStripped != null) {
                return headerStripped;
            }
        }
        return initData;
    }

    @Override
    public void closeSession(byte[] sessionId) {
        this.proxy.closeSession(sessionId);
    }

    public void deleteStorageFile(int identifier) throws IllegalStateException {
        this.proxy.deleteStorageFile(identifier);
    }

    public static boolean isAvailable() {
        return PlayReadyDrmProxy.isAvailable();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    @Override
    public PersistableBundle getMetrics() {
        return null;
    }

    @Override
    public int getCryptoType() {
        return 2;
    }

    @Override
    public Map<String, String> queryKeyStatus(byte[] sessionId) {
        // Key status queries are not supported; every call throws.
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public ExoMediaDrm.KeyRequest getKeyRequest(byte[] scope, List<DrmInitData.SchemeData> schemeDatas, int keyType, HashMap<String, String> optionalParameters) throws NotProvisionedException {
        byte[] data;
        String mimeType = null;
        // Scheme data is selected and adjusted with the Widevine UUID. As a result
        // selectSchemeData takes its merge and PSSH-version path, fixMimeType keeps the mime type,
        // and fixInitData strips headers only below API 21. A null list forwards null data and a
        // null mime type.
        if (schemeDatas != null) {
            UUID uuid = C.WIDEVINE_UUID;
            DrmInitData.SchemeData schemeData = selectSchemeData(uuid, schemeDatas);
            data = fixInitData(uuid, schemeData.data);
            mimeType = fixMimeType(uuid, schemeData.mimeType);
        } else {
            data = null;
        }
        return this.proxy.getKeyRequest(scope, data, mimeType, keyType, optionalParameters);
    }

    @Override
    public ExoMediaDrm.ProvisionRequest getProvisionRequest() throws IllegalStateException {
        return this.proxy.getProvisionRequest();
    }

    @Override
    public String getPropertyString(String propertyName) {
        return this.proxy.getPropertyString(propertyName);
    }

    public byte[] getPropertyByteArray(String propertyName) {
        return this.proxy.getPropertyByteArray(propertyName);
    }

    @Override
    protected void finalize() {
        release();
    }

    @Override
    public void setOnEventListener(final ExoMediaDrm.OnEventListener listener) {
        PlayReadyDrmProxy.EventListener eventListener = null;
        PlayReadyDrmProxy playReadyDrmProxy = this.proxy;
        if (listener != null) {
            // The adapter reports this PlayReadyMediaDrm, not the proxy, as the event source; a
            // null listener clears the proxy's listener instead.
            eventListener = new PlayReadyDrmProxy.EventListener() {
                @Override
                public void handleEvent(PlayReadyDrmProxy proxy, byte[] sessionId, int event, int extra, byte[] data) {
                    listener.onEvent(PlayReadyMediaDrm.this, sessionId, event, extra, data);
                }
            };
        }
        playReadyDrmProxy.setOnEventListener(eventListener);
    }

    @Override
    public byte[] provideKeyResponse(byte[] scope, byte[] keyresponse) throws IllegalStateException {
        byte[] keySetId = this.proxy.provideKeyResponse(scope, keyresponse);
        MediaLog.info("PlayReadyDRM", "provideKeyResponse_end");
        return keySetId;
    }

    @Override
    public void provideProvisionResponse(byte[] provisionResponse) throws DeniedByServerException {
        this.proxy.provideProvisionResponse(provisionResponse);
    }

    public void loadState(byte[] outputKeySetId, byte[] keySetId) throws IllegalStateException {
        this.proxy.deleteLicense(outputKeySetId, keySetId);
    }

    @Override
    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        this.proxy.restoreKeys(sessionId, keySetId);
    }

    @Override
    public void acquire() {
    }

    @Override
    public void setOnKeyStatusChangeListener(ExoMediaDrm.OnKeyStatusChangeListener listener) {
    }

    @Override
    public void setOnExpirationUpdateListener(ExoMediaDrm.OnExpirationUpdateListener listener) {
    }

    @Override
    public void release() {
        // Locked on this so that concurrent release calls, including the one from finalize, close
        // the proxy one at a time.
        synchronized (this) {
            this.proxy.close();
        }
    }

    @Override
    public void setPropertyString(String propertyName, String value) {
        this.proxy.setPropertyString(propertyName, value);
    }

    @Override
    public void setPropertyByteArray(String propertyName, byte[] value) {
        this.proxy.setPropertyByteArray(propertyName, value);
    }

    @Override
    public boolean requiresSecureDecoder(byte[] sessionId, String mimeType) {
        return false;
    }

    @Override
    public CryptoConfig createCryptoConfig(byte[] sessionId) throws MediaCryptoException {
        try {
            // Each call builds a new crypto session bound to the given id. Reflection failures
            // become MediaCryptoException, keeping only the message text.
            return new PlayReadyCryptoSession(sessionId);
        } catch (ReflectiveOperationException ex) {
            throw new MediaCryptoException("Cannot create crypto: " + ex);
        }
    }

    public LicenseInfo createLicense(byte[] outLicenseId, byte[] licenseId) throws IllegalStateException {
        // Each call fetches the license from the proxy again and wraps it, since LicenseInfo
        // caches nothing.
        return new LicenseInfo(this.proxy.getLicense(outLicenseId, licenseId));
    }

    public void reset() throws IllegalStateException {
        this.proxy.cleanup();
    }

    @Override
    public byte[] openSession() throws NotProvisionedException, ResourceBusyException {
        return this.proxy.openSession();
    }
}
