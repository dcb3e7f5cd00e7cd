/*
 * Acquires DRM licenses for one piece of content, for the PlayReady or Widevine scheme, one PSSH
 * entry at a time. run() loads the PSSH list from the content's metadata or manifest. startSession
 * then opens a media DRM session and builds a key request. That request is posted to a private
 * handler thread, which does the HTTP exchange with the provisioning or license server. The reply
 * is fed back to the DRM session from that thread, which either moves on to the next PSSH entry
 * or, when the device is not provisioned, runs provisioning and reopens the session. The listener
 * gets code 0 after the last entry, or a negative error code; either way the shared
 * "player.supportedMediaDrmScheme" setting is restored, QoE data is reported when a plugin was
 * given, and release is posted to the event handler's thread.
 */
package ini.dcm.mediaplayer;

import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.decoder.CryptoConfig;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.common.HttpUtil;
import ini.dcm.mediaplayer.ibis.IbisPlayer;
import ini.dcm.mediaplayer.ibis.PlayerConfig;
import ini.dcm.mediaplayer.ibis.QoEData;
import ini.dcm.mediaplayer.ibis.QoEManager;
import ini.dcm.mediaplayer.ibis.drm.Config;
import ini.dcm.mediaplayer.ibis.drm.DrmUtil;
import ini.dcm.mediaplayer.ibis.drm.IbisDrmSession;
import ini.dcm.mediaplayer.ibis.drm.IbisDrmSessionManager;
import ini.dcm.mediaplayer.ibis.drm.MediaDrmMetrics;
import ini.dcm.mediaplayer.ibis.drm.MediaDrmFactory;
import ini.dcm.mediaplayer.ibis.drm.OfflineLicenseUtil;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.metadata.MetaData;
import ini.dcm.mediaplayer.plugin.NativePlugin;
import ini.dcm.mediaplayer.plugin.NativePluginAdapter;
import ini.dcm.mediaplayer.plugin.PluginException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import app.drm.playready.PlayReadyMediaDrm;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Only the first step (run) executes on this thread; after that, provisioning, session reopening
 * and license handling continue on drmThread through DrmMessageHandler, so most fields are read
 * and written from that handler thread.
 */
public class AcquireLicenseManager extends Thread {
    private Context context;
    /**
     * Allows a single re-provisioning retry after a 401 INVALID_LICENSE_CHALLENGE reply; it is
     * never reset, so the one retry is shared by all PSSH entries of this manager.
     */
    private boolean challengeRetried;
    /**
     * Media DRM instance from sessionSource; setupDrmScheme replaces it each time startSession
     * runs, and releaseResources releases it.
     */
    private ExoMediaDrm drmSession;
    private Handler drmHandler;
    private HandlerThread drmThread;
    private final UUID drmUuid;
    /**
     * Decoded init data of the entry at psshIndex, set by postKeyRequest; processKeyResponse
     * stores the offline license under it and extractLaUrl reads the license URL from it.
     */
    private byte[] psshData;
    /**
     * Base64 PSSH entries filled by initMetaDataParser; psshIndex walks them in order, and
     * advanceOrFinish stops after the last one.
     */
    private String[] psshList;
    private int psshIndex;
    private MetaDataParser metaDataParser;
    /**
     * Null means resolve lazily in executeLicenseRequest; once resolved, the value is kept for
     * every later PSSH entry.
     */
    private String licenseUrl;
    private final String customData;
    private MediaPlayer.OnLicenseAcquiredListener licenseListener;
    /**
     * Optional parameters passed to getKeyRequest, not HTTP headers; PlayReady custom data is
     * placed here as PRCustomData.
     */
    private HashMap<String, String> requestHeaders;
    /**
     * Multi-valued HTTP headers for every license request: User-Agent, then the caller's parsed
     * headers, then scheme headers added by setupDrmScheme.
     */
    private final Map<String, List<String>> httpHeaders;
    /**
     * Open session for the current PSSH entry; it is closed and nulled before re-provisioning or
     * before moving to the next entry.
     */
    private byte[] sessionId;
    /**
     * Set to null after the first final result, so releaseResources is posted at most once.
     */
    private Handler eventHandler;
    private final MediaDrmFactory<CryptoConfig> sessionSource;
    private final String userAgent;
    private OfflineLicenseUtil keySetStore;
    private final String contentUrl;
    private final PlayerConfiguration playerConfiguration;
    /**
     * True while a provisioning request is queued or in flight; requestProvisioning drops new
     * requests until processProvisionResponse clears it.
     */
    private boolean requestPending;
    private PlayerConfig playerOptions;
    private QoEManager qoeManager;
    /**
     * Value of the shared scheme setting before this manager overwrote it; written back on both
     * success and error.
     */
    private String previousDrmScheme;
    private Plugin jsPlugin;
    /**
     * Set when the device reports a systemId equal to Integer.MAX_VALUE; it grants one extra
     * provisioning round in startSession.
     */
    private boolean provisionRetried;

    /**
     * Runs on drmThread, so the blocking HTTP calls stay off the caller's threads. Message 1 is
     * provisioning, where arg1 1 means open a new session afterwards. Message 2 is a key request
     * whose reply goes to provideKeyResponse. Message 3 is a PlayReady challenge whose reply goes
     * back through getKeyRequest. Messages 4 and 5 rethrow the exception in obj so that it is
     * reported through the catch blocks below.
     */
    private class DrmMessageHandler extends Handler {
        public DrmMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Stays null unless the HTTP call returned, so failures before that are reported
            // without a response.
            MediaPlayer.OnLicenseAcquiredListener.HttpResponse result = null;
            try {
                switch (message.what) {
                    case 1:
                        MediaLog.i("AcquireLicenseManager", "provision request");
                        byte[] bytes = executeProvisionRequest(drmUuid, (ExoMediaDrm.ProvisionRequest) message.obj);
                        processProvisionResponse(message.arg1 == 1, bytes);
                        break;
                    case 2:
                    case 3:
                        MediaLog.i("AcquireLicenseManager", "key request");
                        // http request 수행
                        result = executeLicenseRequest(drmUuid, (ExoMediaDrm.KeyRequest) message.obj);

                        byte[] data = result.body;

                        // Integer division accepts any 2xx status: 204 / 100 is 2 and passes,
                        // while 302 / 100 is 3 and fails.
                        if (result.statusCode / 100 != 2) {

                            if (data != null) {
                                String dataStr = new String(data);

                                // All three checks must hold: status 401, and a body containing
                                // both "106" and "INVALID_LICENSE_CHALLENGE". Any other failure
                                // becomes the IOException below.
                                if (result.statusCode == 401 && dataStr.contains("106") && dataStr.contains("INVALID_LICENSE_CHALLENGE")) {
                                    // Retry once with a fresh session after provisioning
                                    if (!challengeRetried) {
                                        challengeRetried = true;
                                        if (sessionId != null) {
                                            if (drmSession != null) {
                                                drmSession.closeSession(sessionId);
                                            }
                                            sessionId = null;
                                        }
                                        // Provisioning with startSession true opens a new session
                                        // and rebuilds the key request for the same psshIndex;
                                        // returning here skips the error report.
                                        requestProvisioning(true);
                                        return;
                                    }
                                }
                            }
                            throw new IOException("HTTP " + result.statusCode);
                        }

                        // Messages 2 and 3 differ only in how the reply is applied to the DRM
                        // session.
                        if (message.what == 2) {
                            processKeyResponse(result.body, result);
                            break;
                        } else {
                            processLicenseResponse(result.body, result);
                            break;
                        }
                    case 4:
                        throw ((Exception) message.obj);
                    case 5:
                        throw ((IllegalStateException) message.obj);
                    default:
                        throw new RuntimeException();
                }
            } catch (IllegalStateException e) {
                MediaLog.i("AcquireLicenseManager", "exception in handling drm message (" + message.what + "), " + e, e);
                notifyError(-2025, e, result);
            } catch (Exception e) {
                MediaLog.i("AcquireLicenseManager", "exception in handling drm message (" + message.what + "), " + e, e);
                notifyError(-2024, e, result);
            }
        }
    }

    /**
     * Validates the arguments, records the scheme name in the shared setting, starts the handler
     * thread and builds the HTTP headers; no DRM or network work starts until run(). Throws
     * IllegalArgumentException for a null context, content URL or event handler, and for a UUID
     * that is neither PlayReady nor Widevine.
     */
    protected AcquireLicenseManager(Context context, UUID drmUuid, String contentUrl,
                                    String serverUrl, String inHeaders, String customData,
                                    MediaPlayer.OnLicenseAcquiredListener licenseListener,
                                    Handler eventHandler, PlayerConfiguration config, NativePlugin plugin)
            throws IllegalArgumentException, IllegalStateException {
        this.requestHeaders = null;
        this.drmSession = null;
        this.psshData = null;
        this.psshList = null;
        this.psshIndex = 0;
        // Read before the writes below so that notifyError and advanceOrFinish can restore it.
        this.previousDrmScheme = AppSettings.getInstance().getString("player.supportedMediaDrmScheme");
        this.context = context;
        this.playerConfiguration = config;
        this.drmUuid = drmUuid;
        this.customData = customData;
        this.sessionSource = IbisPlayer.createMediaDrmFactory(this.context, config.getPlayerOptions());
        Config.initUserAgent(this.context);
        this.userAgent = Config.getUserAgent();
        if (this.context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        this.keySetStore = new OfflineLicenseUtil(this.context);
        this.contentUrl = contentUrl;
        if (contentUrl == null) {
            throw new IllegalArgumentException("ContentUrl is null");
        }
        this.licenseUrl = serverUrl;
        this.licenseListener = licenseListener;
        this.eventHandler = eventHandler;
        if (eventHandler == null) {
            throw new IllegalArgumentException("Handler is null");
        }
        if (drmUuid.equals(C.PLAYREADY_UUID)) {
            AppSettings.getInstance().putString("player.supportedMediaDrmScheme", "playready");
        } else if (drmUuid.equals(C.WIDEVINE_UUID)) {
            AppSettings.getInstance().putString("player.supportedMediaDrmScheme", "widevine");
        } else {
            throw new IllegalArgumentException("UnSupport Drm System :" + drmUuid);
        }
        // The thread started here is quit only in releaseResources.
        this.drmThread = new HandlerThread("DrmRequestHandler");
        this.drmThread.start();
        this.drmHandler = new DrmMessageHandler(this.drmThread.getLooper());
        this.requestPending = false;
        this.httpHeaders = new HashMap();
        DrmUtil.addHeaderIfAbsent(this.httpHeaders, "User-Agent", this.userAgent);
        this.playerOptions = config.getPlayerOptions();
        if (!TextUtils.isEmpty(inHeaders)) {
            DrmUtil.parseHeaders(this.httpHeaders, inHeaders);
        }
        if (plugin != null) {
            try {
                this.jsPlugin = new NativePluginAdapter(plugin);
                ((NativePluginAdapter) this.jsPlugin).getNativePlugin().openSession();
                this.qoeManager = new QoEManager(context, this.jsPlugin,
                        QoEManager.QoEUtils.buildUserAgent("0a61cecf015fea87a97a25273db24bd7fc95964c Tue, 16 Jul 2024 16:27:41 +0900"),
                        this.eventHandler, null, this.playerOptions);
                QoEData data = this.qoeManager.getData();
                data.resetDrmWatch();
                data.setContentUrl(contentUrl);
                ((NativePluginAdapter) this.jsPlugin).getNativePlugin().registerQoeManager(this.qoeManager);
                this.qoeManager.refreshConfig();
                data.resetSeekAndBuffer();
                // Every config entry is copied into the QoE headers. CBR mode is set when
                // ABR_ENABLED is false, or when either bandwidth bound is present.
                Set<String> keys = config.keySet();
                for (String key : keys) {
                    data.putHeader(key, config.getAsString(key));
                    if (key.equals("ABR_ENABLED") && !config.getBoolean("ABR_ENABLED")) {
                        data.setCbrMode();
                    }
                    if (key.equals("MAX_BANDWIDTH") || key.equals("MIN_BANDWIDTH")) {
                        data.setCbrMode();
                    }
                }
            } catch (PluginException e) {
                MediaLog.e("AcquireLicenseManager", "jsPlugin openSession failed: " + e);
            }
        }
    }

    /**
     * Reads two bytes as an unsigned little-endian value: bytes 0x34, 0x12 give 0x1234, which is
     * 4660.
     */
    private int readLittleEndianShort(byte[] data, int offset) {
        return (data[offset + 1] & 255) << 8 | (data[offset] & 255);
    }

    /**
     * POSTs the key request data and returns the status, headers and body unchanged; status checks
     * happen in DrmMessageHandler. The URL comes from serverUrl given to the constructor, else
     * from the URL the DRM put in the request, else, for PlayReady only, from the LA_URL in the
     * PSSH.
     */
    private MediaPlayer.OnLicenseAcquiredListener.HttpResponse executeLicenseRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws IOException {
        HashMap<String, List<String>> headers = new HashMap<>();
        if (this.httpHeaders != null) {
            headers.putAll(this.httpHeaders);
        }
        if (this.licenseUrl == null) {
            this.licenseUrl = request.getLicenseServerUrl();
        }
        // PlayReady falls back to the LA_URL embedded in the PSSH
        if (TextUtils.isEmpty(this.licenseUrl) && this.drmUuid.equals(C.PLAYREADY_UUID)) {
            this.licenseUrl = extractLaUrl();
        }
        if (TextUtils.isEmpty(this.licenseUrl)) {
            throw new IOException("License server URL is null");
        }
        // This default applies only when neither the caller's headers nor setupDrmScheme supplied
        // a Content-Type.
        if (!headers.containsKey("Content-Type")) {
            DrmUtil.addHeader(headers, "Content-Type", "application/octet-stream");
        }
        HttpUtil.Response response = HttpUtil.request(this.licenseUrl, headers, request.getData(), 0);
        return new MediaPlayer.OnLicenseAcquiredListener.HttpResponse(response.statusCode(), response.headers(), response.body());
    }

    /**
     * Walks the records that follow the 6-byte header; each record is a 2-byte type and a 2-byte
     * data length, followed by the data. Returns the first type 1 record decoded as UTF-16LE.
     * Returns null for null input, for a record length under 4, or when nothing matches. Example:
     * bytes 6-7 = 01 00 and bytes 8-9 = 10 00 give type 1 and length 16, so the text is bytes 10
     * to 25 if the array holds them.
     */
    private String parsePlayReadyRecord(byte[] data) {
        String header = null;
        if (data != null) {
            int remainingRecords = 0;
            int length = data.length;
            int recordLength;
            long recordStart;
            // Records start after the 4-byte length and 2-byte record count
            for (long offset = 6; offset <= length - 4; offset = recordStart + recordLength) {
                int position = (int) offset;
                int recordType = readLittleEndianShort(data, position);
                recordLength = readLittleEndianShort(data, position + 2);
                if (recordLength < 4) {
                    MediaLog.e("AcquireLicenseManager", "PlayReady record is too small");
                    return header;
                }
                recordStart = offset + 4;
                // A type 1 record that runs past the end of the array is skipped, not read.
                if (recordType == 1 && recordLength + recordStart <= data.length) {
                    try {
                        return new String(data, (int) recordStart, recordLength, "UTF-16LE");
                    } catch (UnsupportedEncodingException e) {
                        return header;
                    }
                }
                if (--remainingRecords == 0) {
                    MediaLog.d("AcquireLicenseManager", "No more playready records");
                    return header;
                }
            }
            return header;
        }
        return header;
    }

    private void configurePlayReady(ExoMediaDrm drmSession) {
    }

    private void reportError(int errorCode, Exception e) {
        notifyError(errorCode, e, null);
    }

    /**
     * Final failure path. It restores the earlier scheme setting, tells the listener, and posts
     * releaseResources. It then reports the error code, message, response body and DRM info to QoE
     * and closes the plugin session.
     */
    private void notifyError(int errorCode, Exception e, MediaPlayer.OnLicenseAcquiredListener.HttpResponse response) {
        MediaLog.i("AcquireLicenseManager", "AcquireLicense error: " + errorCode + " " + e.toString());
        if (this.previousDrmScheme == null) {
            this.previousDrmScheme = "";
        }
        AppSettings.getInstance().putString("player.supportedMediaDrmScheme", this.previousDrmScheme);
        if (this.licenseListener != null) {
            // The listener is called on whichever thread hit the error, which after run() is
            // usually drmThread.
            this.licenseListener.onLicenseAcquired(errorCode, response, e);
        }
        if (this.eventHandler != null) {
            this.eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    releaseResources();
                }
            });
        }
        // Nulled after posting, so a later final result cannot post a second release.
        this.eventHandler = null;
        if (this.qoeManager != null) {
            QoEData data = this.qoeManager.getData();
            data.setStatus(errorCode, e.toString());
            if (response != null) {
                data.setEncodedIv(response.body);
            }
            data.setDrmInfo(this.drmUuid, this.licenseUrl, true);
            this.qoeManager.requestLicenseAndWait();
            this.qoeManager.release();
        }
        this.qoeManager = null;
        if (this.jsPlugin != null) {
            try {
                ((NativePluginAdapter) this.jsPlugin).getNativePlugin().closeSession();
                this.jsPlugin = null;
            } catch (PluginException e2) {
                MediaLog.e("AcquireLicenseManager", "on error jsPlugin closeSession failed: " + e2);
            }
        }
    }

    private void prepareSession(ExoMediaDrm drmSession) {
    }

    /**
     * Called once a license has been applied for the current entry. Example: with three entries,
     * psshIndex goes 0 to 1 to 2 through startSession(true), and the code 0 result is delivered
     * only after index 2.
     */
    private void advanceOrFinish(MediaPlayer.OnLicenseAcquiredListener.HttpResponse response) {
        // Acquire licenses for the remaining PSSH entries first
        if (this.psshIndex + 1 < this.psshList.length) {
            if (this.sessionId != null) {
                if (this.drmSession != null) {
                    this.drmSession.closeSession(this.sessionId);
                }
                this.sessionId = null;
            }
            this.psshIndex++;
            // startSession builds a new media DRM through setupDrmScheme and opens a new session
            // for the next entry.
            startSession(true);
            return;
        }
        // From here the success path mirrors notifyError, with status 0 and no exception.
        if (this.previousDrmScheme == null) {
            this.previousDrmScheme = "";
        }
        AppSettings.getInstance().putString("player.supportedMediaDrmScheme", this.previousDrmScheme);
        if (this.licenseListener != null) {
            this.licenseListener.onLicenseAcquired(0, response, null);
        }
        if (this.eventHandler != null) {
            this.eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    releaseResources();
                }
            });
        }
        this.eventHandler = null;
        if (this.qoeManager != null) {
            QoEData data = this.qoeManager.getData();
            data.setStatus(0, null);
            if (response != null) {
                data.setEncodedIv(response.body);
            }
            data.setDrmInfo(this.drmUuid, this.licenseUrl, true);
            this.qoeManager.requestLicenseAndWait();
            this.qoeManager.release();
        }
        this.qoeManager = null;
        if (this.jsPlugin != null) {
            try {
                ((NativePluginAdapter) this.jsPlugin).getNativePlugin().closeSession();
                this.jsPlugin = null;
            } catch (PluginException e) {
                MediaLog.e("AcquireLicenseManager", "on error jsPlugin closeSession failed: " + e);
            }
        }
    }

    /**
     * PlayReady challenge path: the server reply goes back through getKeyRequest with Action
     * ProcessLicResponse, as a UTF-8 string, instead of through provideKeyResponse. No key set id
     * comes back, so nothing is saved to keySetStore here. Key type 2 is
     * MediaDrm.KEY_TYPE_OFFLINE.
     */
    private void processLicenseResponse(Object response, MediaPlayer.OnLicenseAcquiredListener.HttpResponse result) {
        if (response == null) {
            notifyError(-2024, new IOException("License Download Fail"), result);
            return;
        }
        try {
            HashMap<String, String> option = new HashMap<>();
            if (this.requestHeaders != null) {
                option.putAll(this.requestHeaders);
            }
            option.put("Action", "ProcessLicResponse");
            option.put("Data", new String((byte[]) response, Charset.forName("UTF-8")));
            List<DrmInitData.SchemeData> datas = Collections.singletonList(new DrmInitData.SchemeData(this.drmUuid, MimeTypes.VIDEO_MP4, this.psshData));
            this.drmSession.getKeyRequest(this.sessionId, datas, 2, option);
            advanceOrFinish(result);
        } catch (NotProvisionedException e) {
            if (Build.VERSION.SDK_INT >= 28) {
                handleSessionError(-100871, MediaDrmMetrics.wrapWithMetrics(this.drmSession.getMetrics(), e));
            } else {
                handleSessionError(-100871, e);
            }
        } catch (Exception e2) {
            if (Build.VERSION.SDK_INT >= 28) {
                notifyError(-2024, MediaDrmMetrics.wrapWithMetrics(this.drmSession.getMetrics(), e2), result);
            } else {
                notifyError(-2024, e2, result);
            }
        }
    }

    /**
     * Creates the media DRM, opens a session, then builds and posts the key request for psshIndex.
     * provisionIfNeeded is true from run and advanceOrFinish. It is false after provisioning, so a
     * device that is still unprovisioned is reported as -2000 rather than provisioned again,
     * except for the one extra round that provisionRetried allows.
     */
    private void startSession(boolean provisionIfNeeded) {
        try {
            setupDrmScheme();
            this.sessionId = this.drmSession.openSession();
        } catch (NotProvisionedException e) {
            if (provisionIfNeeded || this.provisionRetried) {
                if (this.provisionRetried) {
                    this.provisionRetried = false;
                } else {
                    // Example: systemId "2147483647" matches the pattern and equals
                    // Integer.MAX_VALUE, so provisionRetried becomes true. A second
                    // NotProvisionedException after provisioning then enters this branch, clears
                    // the flag and provisions once more; a third is reported. A non-numeric or
                    // smaller value leaves the flag false.
                    String value = this.drmSession.getPropertyString("systemId");
                    Pattern pattern = Pattern.compile("([+-]?\\d+)");
                    if (value != null) {
                        if (pattern.matcher(value).matches()) {
                            this.provisionRetried = Integer.parseInt(value) == Integer.MAX_VALUE;
                        }
                    }
                }
                requestProvisioning(true);
                return;
            }
            if (Build.VERSION.SDK_INT >= 28) {
                reportError(-2000, MediaDrmMetrics.wrapWithMetrics(this.drmSession.getMetrics(), e));
            } else {
                reportError(-2000, e);
            }
            return;
        } catch (Exception e2) {
            if (Build.VERSION.SDK_INT >= 28) {
                reportError(-2000, MediaDrmMetrics.wrapWithMetrics(this.drmSession.getMetrics(), e2));
            } else {
                reportError(-2000, e2);
            }
            return;
        } catch (Throwable e3) {
            reportError(-2000, new Exception(e3));
        }
        postKeyRequest();
    }

    /**
     * Runs on drmThread for message 1. requestPending is cleared first so that a later
     * NotProvisionedException can request provisioning again. With startSession true a new session
     * is opened; with false the open session is kept and only the key request is rebuilt.
     * Exceptions other than DeniedByServerException propagate to handleMessage.
     */
    private void processProvisionResponse(boolean startSession, Object response) {
        this.requestPending = false;
        try {
            this.drmSession.provideProvisionResponse((byte[]) response);
            if (startSession) {
                startSession(false);
            } else {
                postKeyRequest();
            }
        } catch (DeniedByServerException e) {
            if (Build.VERSION.SDK_INT >= 28) {
                reportError(-2026, MediaDrmMetrics.wrapWithMetrics(this.drmSession.getMetrics(), e));
            } else {
                reportError(-2026, e);
            }
        }
    }

    /**
     * Returns null when psshIndex is past the end. A full PSSH box is unwrapped to its scheme data
     * only below SDK 21 with Widevine, or on certain device models with PlayReady. If unwrapping
     * returns null, the decoded bytes are used whole.
     */
    private byte[] getPsshData() {
        if (this.psshList.length <= this.psshIndex) {
            return null;
        }
        // PSSH 추출
        byte[] data = Base64.decode(this.psshList[this.psshIndex], Base64.DEFAULT);
        boolean schemeMismatch = Util.SDK_INT < 21 && this.drmUuid.equals(C.WIDEVINE_UUID);
        boolean psshAtomUuidPresentIfRequired = schemeMismatch |
                ("Amazon".equals(Util.MANUFACTURER) && ("AFTB".equals(Util.MODEL) || "AFTS".equals(Util.MODEL) || "AFTM".equals(Util.MODEL)) && this.drmUuid.equals(C.PLAYREADY_UUID));
        if (psshAtomUuidPresentIfRequired) {
            byte[] data2 = PsshAtomUtil.parseSchemeSpecificData(data, this.drmUuid);
            if (data2 != null) {
                return data2;
            }
        }
        return data;
    }

    /**
     * Each property becomes a one-element header list. On a non-success reply it throws
     * InvalidResponseCodeException carrying the status, headers, body and a DataSpec describing
     * the POST, so the caller's error report keeps the failed reply's body.
     */
    private byte[] postLicenseRequest(String url, byte[] data, final Map<String, String> requestProperties) throws IOException {
        HashMap<String, List<String>> requestHeaders = new HashMap<String, List<String>>() {
            {
                if (requestProperties != null) {
                    for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                        put(entry.getKey(), Collections.singletonList(entry.getValue()));
                    }
                }
            }
        };
        HttpUtil.Response response = HttpUtil.request(url, requestHeaders, data, 0);
        if (!response.isSuccessful()) {
            DataSpec dataSpec = new DataSpec.Builder().setUri(url).setHttpMethod(DataSpec.HTTP_METHOD_POST).setHttpBody(data)
                    .setHttpRequestHeaders(requestProperties != null ? requestProperties : Collections.<String, String>emptyMap()).setFlags(DataSpec.FLAG_ALLOW_GZIP).build();
            throw new HttpDataSource.InvalidResponseCodeException(response.statusCode(), null, null, response.headers(), dataSpec, response.body());
        }
        return response.body();
    }

    /**
     * Provisioning POST, run on drmThread. For Widevine the request data travels in the URL as
     * signedRequest, appended with '&', so the default URL must already carry a query; the body is
     * then empty. Other schemes send the data as the body.
     */
    private byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws IOException {
        String defaultUrl = request.getDefaultUrl();
        byte[] requestBody = request.getData();
        // ExoMediaDrm's provisioning request carries no request properties.
        Map<String, String> requestProperties = null;
        // Widevine sends the signed request as a URL parameter
        if (uuid.equals(C.WIDEVINE_UUID)) {
            defaultUrl = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
            requestBody = new byte[0];
        }
        return postLicenseRequest(defaultUrl, requestBody, requestProperties);
    }

    /**
     * Unwraps psshData if it is a full PSSH box, then parses UTF-16LE XML from offset 10, skipping
     * the 6-byte object header and the 4-byte header of the first record. Returns the first text
     * that follows an LA_URL start tag. Returns null when there is no such tag or on a parse
     * error; executeLicenseRequest then fails with "License server URL is null".
     */
    private String extractLaUrl() {
        try {
            byte[] psshData = this.psshData;
            UUID schemeUuid = PsshAtomUtil.parseUuid(psshData);
            if (schemeUuid != null) {
                psshData = PsshAtomUtil.parseSchemeSpecificData(this.psshData, schemeUuid);
            }
            XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlParser.setInput(new ByteArrayInputStream(psshData, 10, psshData.length - 10), "UTF-16LE");
            int eventType = xmlParser.next();
            boolean inAcqInfo = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType != XmlPullParser.START_TAG) {
                    if (eventType == XmlPullParser.TEXT && inAcqInfo) {
                        return xmlParser.getText();
                    }
                } else {
                    String name = xmlParser.getName();
                    if (name.equals("LA_URL")) {
                        inAcqInfo = true;
                    }
                }
                eventType = xmlParser.next();
            }
            return null;
        } catch (XmlPullParserException e) {
            MediaLog.w("AcquireLicenseManager", "XML format error during parsing pssh: " + e, e);
            return null;
        } catch (IOException e2) {
            MediaLog.w("AcquireLicenseManager", "IO error during parsing pssh: " + e2, e2);
            return null;
        }
    }

    /**
     * Accepts init data only if it begins with "<WRMHEADER" in UTF-16LE, which is 10 characters or
     * 20 bytes, and then decodes the whole array. Shorter or different data gives null.
     */
    private String parseWrmHeader(byte[] init) throws UnsupportedEncodingException {
        byte[] bytes = "<WRMHEADER".getBytes("UTF-16LE");
        if (bytes.length > init.length) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != init[i]) {
                return null;
            }
        }
        return new String(init, "UTF-16LE");
    }

    /**
     * Recovers only when e itself is a NotProvisionedException: it closes the session and
     * re-provisions, with a new session to follow. Any other exception is reported with errorCode.
     */
    private void handleSessionError(int errorCode, Exception e) {
        if (e instanceof NotProvisionedException) {
            if (this.sessionId != null) {
                if (this.drmSession != null) {
                    this.drmSession.closeSession(this.sessionId);
                }
                this.sessionId = null;
            }
            requestProvisioning(true);
            return;
        }
        reportError(errorCode, e);
    }

    /**
     * Sets the DRM "origin" property to DRM_ORIGIN or, when that is empty, to the app package
     * name. If reading DRM_ORIGIN throws IllegalStateException, the package name is used instead.
     * A rejection of the property itself is ignored so that session setup goes on.
     */
    private void setOriginHeader(ExoMediaDrm drmSession) {
        try {
            String origin = this.playerConfiguration.getString("DRM_ORIGIN");
            if (TextUtils.isEmpty(origin)) {
                origin = this.context.getPackageName();
            }
            try {
                drmSession.setPropertyString("origin", origin);
            } catch (IllegalStateException e) {
            }
        } catch (IllegalStateException e2) {
            try {
                String origin2 = this.context.getPackageName();
                drmSession.setPropertyString("origin", origin2);
            } catch (IllegalStateException e3) {
            }
        }
    }

    /**
     * Applies the reply to the open session. Because the request used key type 2 (offline), a key
     * set id is expected; it is saved under the content URL and current psshData before moving on.
     * A provideKeyResponse failure is wrapped as KeyResponseException and reported as -2024.
     */
    private void processKeyResponse(Object response, MediaPlayer.OnLicenseAcquiredListener.HttpResponse result) {
        byte[] keySetId;
        if (response == null) {
            notifyError(-2024, new IOException("License Download Fail"), result);
            return;
        }
        try {
            keySetId = this.drmSession.provideKeyResponse(this.sessionId, (byte[]) response);
        } catch (Exception e) {
            IbisDrmSession.KeyResponseException keyResponseException = new IbisDrmSession.KeyResponseException(e);
            if (Build.VERSION.SDK_INT >= 28) {
                notifyError(-2024, MediaDrmMetrics.wrapWithMetrics(this.drmSession.getMetrics(), keyResponseException), result);
            } else {
                notifyError(-2024, keyResponseException, result);
            }
            return;
        }
        if (keySetId != null) {
            this.keySetStore.saveLicense(this.contentUrl, this.psshData, keySetId);
            advanceOrFinish(result);
        } else {
            notifyError(-2024, new MediaDrmException("KeySetId get Fail"), result);
        }
    }

    /**
     * Queues message 1 with a provision request built on the calling thread; arg1 is 1 or 0 for
     * startSession. A call made while another is pending is dropped. If getProvisionRequest throws
     * IllegalStateException, the exception is sent as message 5 so that the handler reports it as
     * -2025.
     */
    private void requestProvisioning(boolean startSession) {
        if (this.requestPending) {
            return;
        }
        try {
            this.requestPending = true;
            this.drmHandler.obtainMessage(1, startSession ? 1 : 0, 0, this.drmSession.getProvisionRequest()).sendToTarget();
        } catch (IllegalStateException e) {
            this.requestPending = false;
            this.drmHandler.obtainMessage(5, e).sendToTarget();
        }
    }

    /**
     * Fills psshList, preferring a "psshList" array in the content metadata and otherwise using
     * the manifest's init data entries whose key matches this scheme. Returns false after
     * reporting -1004 when no parser is created, or -1007 when there is no init data or no entry
     * matches.
     */
    private boolean initMetaDataParser() {
        this.metaDataParser = MetaDataParserFactory.create(this.context, this.contentUrl, this.playerConfiguration);
        if (this.metaDataParser == null) {
            reportError(-1004, new IOException("MetaDataParser Fail"));
            return false;
        }
        MetaData metaData = this.metaDataParser.getMetaData();
        if (metaData != null && metaData.containsKey("psshList")) {
            this.psshList = metaData.getStringArray("psshList");
        } else {
            Map<String, String> drmInitData = this.metaDataParser.getManifestDrmInitData();
            if (drmInitData != null && drmInitData.size() > 0) {
                List<String> psshList = new ArrayList<>();
                // The comparison uses UUID.toString(), which is lowercase and hyphenated, so keys
                // written in another form do not match.
                for (String uuid : drmInitData.keySet()) {
                    if (this.drmUuid.toString().equals(uuid)) {
                        psshList.add(drmInitData.get(uuid));
                    }
                }
                this.psshList = (String[]) psshList.toArray(new String[0]);
            } else {
                reportError(-1007, new IOException("MetaDataParser Fail"));
                return false;
            }
        }
        if (this.psshList != null && this.psshList.length > 0) {
            this.psshIndex = 0;
            this.psshData = null;
            return true;
        }
        reportError(-1007, new IOException("PSSH Data Load Fail"));
        return false;
    }

    /**
     * Creates a fresh media DRM and prepares the headers. It runs on every startSession, so once
     * per PSSH entry and again after each re-provisioning. An IllegalArgumentException thrown here
     * is caught in startSession and reported as -2000.
     */
    private void setupDrmScheme() {
        this.drmSession = this.sessionSource.createMediaDrm(this.context, this.drmUuid);
        if (this.drmUuid.equals(C.PLAYREADY_UUID)) {
            if (this.drmSession instanceof FrameworkMediaDrm) {
                prepareSession(this.drmSession);
            } else if (this.drmSession instanceof PlayReadyMediaDrm) {
                configurePlayReady(this.drmSession);
            }
            // customData feeds two places: the PRCustomData option for getKeyRequest, and, when
            // non-empty, the AcquireLicenseAssertion HTTP header.
            if (this.customData != null) {
                if (this.requestHeaders == null) {
                    this.requestHeaders = new HashMap<>();
                }
                this.requestHeaders.put("PRCustomData", this.customData);
            }
            AppSettings.getInstance().putString("player.supportedMediaDrmScheme", "playready");
            DrmUtil.addHeaderIfAbsent(this.httpHeaders, "SOAPAction", "\"http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense\"");
            DrmUtil.addHeaderIfAbsent(this.httpHeaders, "Content-Type", "text/xml; charset=utf-8");
            if (!TextUtils.isEmpty(this.customData)) {
                DrmUtil.addHeader(this.httpHeaders, "AcquireLicenseAssertion", this.customData);
            }
            DrmUtil.addHeaderIfAbsent(this.httpHeaders, "User-Agent", this.userAgent);
            return;
        }
        if (this.drmUuid.equals(C.WIDEVINE_UUID)) {
            // Widevine is rejected on that manufacturer's devices whose model name starts with
            // "AFT".
            if ("Amazon".equals(Util.MANUFACTURER) && Util.MODEL.startsWith("AFT")) {
                throw new IllegalArgumentException("FireStick does not support widevine system");
            }
            AppSettings.getInstance().putString("player.supportedMediaDrmScheme", "widevine");
            if (this.drmSession instanceof FrameworkMediaDrm) {
                setOriginHeader(this.drmSession);
            }
            if (!TextUtils.isEmpty(this.customData)) {
                DrmUtil.addHeader(this.httpHeaders, "AcquireLicenseAssertion", this.customData);
            }
            return;
        }
        throw new IllegalArgumentException("UnSupport Drm System :" + this.drmUuid);
    }

    /**
     * PlayReady path for sessions of type FrameworkMediaDrm. It reuses sessionId if one is already
     * open, builds a GenerateLicChallenge request from the PSSH header text, and posts it as
     * message 3.
     */
    private void generateLicenseChallenge() {
        try {
            // Reuses a session that is still open, for example one kept through provisioning;
            // otherwise opens one.
            if (this.sessionId == null) {
                this.sessionId = this.drmSession.openSession();
            }
            HashMap<String, String> headers = new HashMap<>();
            if (this.requestHeaders != null) {
                headers.putAll(this.requestHeaders);
            }
            byte[] initData = this.psshData;
            // Header lookup order: first, records in the data as given. If there are none and the
            // data is a PSSH box, records in its scheme data and then a bare WRMHEADER there.
            // Otherwise, a bare WRMHEADER in the data as given.
            String header = parsePlayReadyRecord(initData);
            if (header == null) {
                UUID uuid = PsshAtomUtil.parseUuid(initData);
                if (uuid != null) {
                    initData = PsshAtomUtil.parseSchemeSpecificData(initData, uuid);
                    header = parsePlayReadyRecord(initData);
                    if (header == null) {
                        header = parseWrmHeader(initData);
                    }
                } else {
                    header = parseWrmHeader(initData);
                }
            }
            headers.put("Header", header);
            headers.put("Action", "GenerateLicChallenge");
            // initData is the unwrapped scheme data when a PSSH box was found, while psshData
            // stays whole.
            List<DrmInitData.SchemeData> datas = Collections.singletonList(new DrmInitData.SchemeData(this.drmUuid, MimeTypes.VIDEO_MP4, initData));
            // The data of this request is what message 3 POSTs to the server;
            // processLicenseResponse later returns the reply with Action ProcessLicResponse.
            ExoMediaDrm.KeyRequest request = this.drmSession.getKeyRequest(this.sessionId, datas, 2, headers);
            this.drmHandler.obtainMessage(3, request).sendToTarget();
            if (this.qoeManager != null) {
                QoEData data = this.qoeManager.getData();
                data.setEncodedKey(request.getData());
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= 28) {
                handleSessionError(-2023, MediaDrmMetrics.wrapWithMetrics(this.drmSession.getMetrics(), e));
            } else {
                handleSessionError(-2023, e);
            }
        }
    }

    /**
     * Takes the entry at psshIndex into psshData, which processKeyResponse and extractLaUrl read
     * later. PlayReady sessions of type FrameworkMediaDrm go through the challenge path (message 3),
     * all others through message 2.
     */
    private void postKeyRequest() {
        try {
            this.psshData = getPsshData();
            if (this.psshData == null) {
                reportError(-1007, new IOException("PSSH Data Load Fail : " + this.psshIndex));
            }
            MediaLog.d("AcquireLicenseManager", "postKeyRequest : " + this.psshIndex + "/" + this.psshList.length);
            if (this.drmUuid.equals(C.PLAYREADY_UUID) && (this.drmSession instanceof FrameworkMediaDrm)) {
                generateLicenseChallenge();
                return;
            }
            List<DrmInitData.SchemeData> datas = Collections.singletonList(new DrmInitData.SchemeData(this.drmUuid, MimeTypes.VIDEO_MP4, this.psshData));
            // requestHeaders is null for Widevine, and for PlayReady without custom data, so no
            // optional parameters are passed in those cases.
            ExoMediaDrm.KeyRequest request = this.drmSession.getKeyRequest(this.sessionId, datas, 2, this.requestHeaders);
            this.drmHandler.obtainMessage(2, request).sendToTarget();
            if (this.qoeManager != null) {
                QoEData d = this.qoeManager.getData();
                d.setEncodedKey(request.getData());
            }
        } catch (NotProvisionedException e) {
            if (Build.VERSION.SDK_INT >= 28) {
                handleSessionError(-100871, MediaDrmMetrics.wrapWithMetrics(this.drmSession.getMetrics(), e));
            } else {
                handleSessionError(-100871, e);
            }
        } catch (IllegalArgumentException e2) {
            if (Build.VERSION.SDK_INT >= 28) {
                handleSessionError(-2023, MediaDrmMetrics.wrapWithMetrics(this.drmSession.getMetrics(), e2));
            } else {
                handleSessionError(-2023, e2);
            }
        } catch (Exception e3) {
            if (Build.VERSION.SDK_INT >= 28) {
                reportError(-2023, MediaDrmMetrics.wrapWithMetrics(this.drmSession.getMetrics(), e3));
            } else {
                reportError(-2023, e3);
            }
        }
    }

    /**
     * Posted to eventHandler by notifyError and advanceOrFinish. Queued drm messages are removed
     * before the thread quits, so no pending request starts. The session is closed before its
     * media DRM is released.
     */
    private void releaseResources() {
        this.requestPending = false;
        this.drmHandler.removeCallbacksAndMessages(null);
        this.drmHandler = null;
        this.drmThread.quit();
        this.drmThread = null;
        if (this.sessionId != null) {
            if (this.drmSession != null) {
                this.drmSession.closeSession(this.sessionId);
            }
            this.sessionId = null;
        }
        if (this.drmSession != null) {
            this.drmSession.release();
            this.drmSession = null;
        }
        if (this.metaDataParser != null) {
            this.metaDataParser.release();
            this.metaDataParser = null;
        }
        this.context = null;
    }

    @Override
    public void run() {
        // Runs when the caller starts this thread. On failure the error has already been reported,
        // so only the parser is released here; on success the first session opens with
        // provisioning allowed.
        boolean initSuccess = initMetaDataParser();
        if (!initSuccess) {
            if (this.metaDataParser != null) {
                this.metaDataParser.release();
                this.metaDataParser = null;
                return;
            }
            return;
        }
        startSession(true);
    }
}
