/*
 * Stores offline DRM license data in a private SharedPreferences file and restores keys into an
 * ExoMediaDrm session. saveLicense writes two entries: the content id mapped to the Base64 key id,
 * and the Base64 key id mapped to the Base64 init data. getStoredLicense looks up the second kind
 * of entry, and removeLicense deletes both. restoreLicense first checks getOfflineSupportLevel. It
 * then either restores a PlayReady FrameworkMediaDrm straight from PSSH data and checks key
 * status, or restores using the stored init data. Offline use is switched off on TV devices.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.MediaLog;

import app.drm.playready.PlayReadyMediaDrm;

import java.util.Map;
import java.util.UUID;

public class OfflineLicenseUtil {

    private boolean offlineEnabled;
    private SharedPreferences prefs;

    public OfflineLicenseUtil(Context context) {
        // Util.isTv makes this false on TV devices, which changes the PlayReady result of
        // getOfflineSupportLevel.
        this.offlineEnabled = !Util.isTv(context);
        this.prefs = context.getSharedPreferences("NEWIBIS_DRM_SETTINGS", Context.MODE_PRIVATE);
    }

    /**
     * Passes when STATUS is "OK". Otherwise it fails only when valid_license is present and not
     * "true". For example, {"valid_license": "false"} gives false, while an empty map gives true.
     * A failed query gives false.
     */
    private boolean isKeyStatusOk(ExoMediaDrm drm, byte[] sessionId) {
        try {
            Map<String, String> status = drm.queryKeyStatus(sessionId);
            String val = status.get("STATUS");
            if (val != null && val.equals("OK")) {
                return true;
            }
            if ((val = status.get("valid_license")) != null && !val.equals("true")) {
                // not valid license
                status.containsKey("license_start_time");
                return false;
            }
            return true;
        } catch (Exception e) {
            MediaLog.w("OfflineLicenseUtil", "failed to query key status " + e, e);
            return false;
        }
    }

    /**
     * If data parses as a PSSH box, only its scheme-specific payload is restored; otherwise the
     * raw bytes are used. Failures are logged and give false.
     */
    private boolean restoreKeysFromPssh(ExoMediaDrm drm, byte[] sessionId, byte[] data) {
        boolean ok = false;
        UUID u = PsshAtomUtil.parseUuid(data);
        byte[] initData = (u != null) ? PsshAtomUtil.parseSchemeSpecificData(data, u) : null;
        try {
            drm.restoreKeys(sessionId, initData != null ? initData : data);
            ok = isKeyStatusOk(drm, sessionId);
        } catch (Exception e) {
            MediaLog.w("OfflineLicenseUtil", "failed to restore keys " + e, e);
        }
        return ok;
    }

    /**
     * Returns 0, 1 or 2, and only 0 makes restoreLicense give up. For PlayReady, a drm that is not a
     * PlayReadyMediaDrm with offline enabled gets 0, and any UUID other than PlayReady and Widevine gets 0.
     */
    public int getOfflineSupportLevel(UUID uuid, ExoMediaDrm drm) {
        if (C.PLAYREADY_UUID.equals(uuid)) {
            if (drm instanceof PlayReadyMediaDrm) {
                return 1;
            }
            // A PlayReady drm that is not a PlayReadyMediaDrm gets 2 only when offline is
            // disabled; when offline is enabled it falls through to 0.
            if (!isEnabled()) {
                return 2;
            }
        } else if (C.WIDEVINE_UUID.equals(uuid)) {
            // Widevine gets 0 on devices matching this manufacturer and model-prefix check, and 1
            // everywhere else.
            if ("Amazon".equals(Util.MANUFACTURER) && Util.MODEL.startsWith("AFT")) {
                return 0;
            }
            return 1;
        }
        return 0;
    }

    /**
     * If the content has no index entry, nothing is removed. The Base64 key id read here is also
     * the key of the init data entry.
     */
    public void removeLicense(String dashContentId) {
        String key_id = prefs.getString(dashContentId, null);
        if (key_id == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(dashContentId);
        editor.remove(key_id);
        editor.apply();
    }

    /**
     * Both entries are written in one editor and applied asynchronously. Two contents saved with
     * the same key id share, and overwrite, one init data entry.
     */
    public void saveLicense(String dashContentId, byte[] key_id, byte[] init_data) {
        SharedPreferences.Editor editor = prefs.edit();
        String id = Base64.encodeToString(key_id, Base64.NO_WRAP);
        editor.putString(dashContentId, id); // index
        editor.putString(id, Base64.encodeToString(init_data, Base64.NO_WRAP));
        editor.apply();
    }


    public boolean isEnabled() {
        return offlineEnabled;
    }

    public boolean restoreLicense(UUID uuid, ExoMediaDrm drm, byte[] keySetId, byte[] data) {
        if (keySetId == null) {
            return false;
        }

        // Levels 1 and 2 are treated the same from here on.
        int supportLevel = getOfflineSupportLevel(uuid, drm);
        if (supportLevel == 0) {
            return false;
        }

        boolean ok = false;
        // Only PlayReady on a FrameworkMediaDrm takes the PSSH path. Widevine and
        // PlayReadyMediaDrm restore from stored init data instead.
        if (uuid.equals(C.PLAYREADY_UUID) && (drm instanceof FrameworkMediaDrm)) {
            ok = restoreKeysFromPssh(drm, keySetId, data);
        } else {
            // The lookup is keyed by the Base64 of data, so data must be the same bytes that were
            // passed as key_id to saveLicense.
            byte[] initData = getStoredLicense(data);
            if (initData == null) {
                return false;
            }
            try {
                drm.restoreKeys(keySetId, initData);
                // On this path success means only that restoreKeys did not throw; the key status
                // is not checked.
                ok = true;
            } catch (Exception e) {
                MediaLog.w("OfflineLicenseUtil", "failed to restore keys: " + e, e);
            }
        }
        return ok;
    }

    public byte[] getStoredLicense(byte[] pssh) {
        // NO_WRAP on both sides keeps the key identical to the one saveLicense wrote.
        String id = Base64.encodeToString(pssh, Base64.NO_WRAP);
        String initData = prefs.getString(id, null);
        if (initData == null) {
            return null;
        }
        return Base64.decode(initData, Base64.NO_WRAP);
    }

    public void clearAllLicenses() {
        // Clears the whole preferences file, including every index entry and init data entry.
        prefs.edit().clear().apply();
    }
}
