/*
 * Drives one DRM session through opening, optional provisioning, key loading or offline-key
 * restore, and release, in playback, query, download or release license mode. The first acquire()
 * starts a DRM thread whose DrmRequestHandler runs provisioning, request-property and key requests
 * through IbisMediaDrmCallback. It posts each outcome as a (request, result) pair to
 * SessionResultHandler on the playback looper, which routes it to the matching response handler.
 * The usual key path is postPreparation, then handleSessionResult, restoreKeys, requestKeys and
 * handleKeyResponse; the pending request fields let late replies be dropped. Errors go to
 * DrmKeyListener on the callback handler, and the last release() cancels the thread and closes the
 * session.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.decoder.CryptoConfig;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.WidevineUtil;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.AppSettings;
import ini.dcm.mediaplayer.ibis.HexUtils;
import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.ibis.js.DocomoServerException;
import ini.dcm.mediaplayer.plugin.UserPluginException;
import app.drm.playready.PlayReadyMediaDrm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

// Session states: 0 released, 1 error, 2 opening, 3 opened, 4 opened with keys.
// License modes: 0 playback, 1 query, 2 download, 3 release.
// Request messages: 0 provisioning, 1 session properties, 2 key request.
public class IbisDrmSession implements DrmSession {

    public static class UnexpectedDrmSessionException extends IOException {
        public UnexpectedDrmSessionException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * u s e - r e f e r e n c e - c l o c k + '\0' encoded with ASCII
     */
    static final byte[] REFERENCE_CLOCK_TAG = new byte[] {
            117, 115, 101, 45, 114, 101, 102, 101, 114, 101, 110, 99, 101, 45, 99, 108, 111, 99, 107, 0
    };
    /**
     * Created on the first acquire() and set to null on the last release(), so any method that
     * sends a request needs an acquired session.
     */
    private DrmRequestHandler requestHandler;
    /**
     * Set by loadKeysForMode (streaming with no offline license, offline when an offline license
     * must be renewed) and read by restoreKeys when it falls back to a key request.
     */
    private int keyType = ExoMediaDrm.KEY_TYPE_STREAMING;
    /**
     * Set at construction, then replaced by each non-empty key set id returned in download mode or
     * during an offline renewal in playback mode.
     */
    private byte[] offlineKeySetId;

    // Error Exception. //
    public static class DrmNotProvisionedException extends MediaDrmException {
        private Exception exception;
        public DrmNotProvisionedException(String message) {
            super(message);
            exception = new NotProvisionedException(message);
        }
        public Exception getThrowable() { return exception; }
    }
    /**
     * The Throwable constructor wraps its cause in a new Exception, so getThrowable always yields
     * an Exception. openSession uses it for throwables that are not Exceptions.
     */
    public static class DrmOpenSessionException extends Exception {
        private Exception exception;
        public DrmOpenSessionException(Throwable e) {
            super(e);
            exception = new Exception(e);
        }
        public DrmOpenSessionException(Exception e) {
            super(e);
            exception = e;
        }
        public Exception getThrowable() { return exception; }
    }
    /**
     * Built by tryRestoreKeys around the exception that restoreKeys threw on the media DRM.
     */
    public static class RestoreKeyException extends Exception {
        private Exception exception;
        public RestoreKeyException(Exception e) {
            super(e);
            exception = e;
        }
        public Exception getThrowable() { return exception; }
    }
    /**
     * Used by requestKeys below API 28 for key-request failures other than
     * IllegalArgumentException and NotProvisionedException.
     */
    public static class DrmKeyRequestException extends Exception {
        private Exception exception;
        public DrmKeyRequestException(Exception e) {
            super(e);
            exception = e;
        }
        public Exception getThrowable() { return exception; }
    }
    /**
     * handleKeyResponseError wraps every non-HTTP, non-provisioning key-response failure in this
     * type before dispatching it.
     */
    public static class KeyResponseException extends Exception {
        public KeyResponseException(Exception e) {
            super(e);
        }
    }
    /**
     * requestKeys uses this below API 28 when getKeyRequest rejects its arguments for a scheme
     * other than PlayReady.
     */
    public static class DrmKeyRequestIllegalArgumentException extends IllegalArgumentException {
        private IllegalArgumentException exception;
        public DrmKeyRequestIllegalArgumentException(IllegalArgumentException e) {
            super(e);
            exception = e;
        }
        public Exception getThrowable() { return exception; }
    }
    /**
     * handleProvisionResponse wraps an IllegalStateException returned by a provisioning request in
     * this type before reporting it.
     */
    public static class DrmProvisionRequestIllegalStateException extends IllegalStateException {
        private IllegalStateException exception;
        public DrmProvisionRequestIllegalStateException(IllegalStateException e) {
            super(e);
            exception = e;
        }
        public Exception getThrowable() { return exception; }
    }
    /**
     * handleKeyResponse uses this when a key response arrives with no body.
     */
    public static class KeyResponseIOException extends IOException {
        private IOException exception;
        public KeyResponseIOException(IOException e) {
            super(e);
            exception = e;
        }
        public Exception getThrowable() { return exception; }
    }
    /**
     * handleKeyResponseError passes the redirect URL (or null) as the fourth argument.
     * getThrowable returns a fresh IOException with the same message and cause.
     */
    public static class KeyResponseHttpResponseException extends DocomoServerException {
        private Exception exception;
        public KeyResponseHttpResponseException(String s, Throwable e, int code, String stringBody) {
            super(s, e, code, stringBody);
            exception = new IOException(s, e);
        }
        public Exception getThrowable() { return exception; }
    }
    /**
     * Internal carrier from the DRM thread to handleKeyResponseError. It keeps the HTTP status and
     * body so they can be turned into a KeyResponseHttpResponseException.
     */
    private static class KeyResponseHttpException extends Exception {
        final DrmKeyInfo keyResponseInfo;
        public KeyResponseHttpException(String message, DrmKeyInfo keyResponseInfo) {
            super(message);
            this.keyResponseInfo = keyResponseInfo;
        }
    }

    /**
     * openSession and handleKeyResponseError call provisionRequired. handleProvisionResponse
     * reports the outcome through onProvisionError or onProvisionCompleted.
     */
    public interface ProvisioningManager {
        void provisionRequired(IbisDrmSession session);
        void onProvisionError(Exception exception);
        void onProvisionCompleted();
    }
    /**
     * Called after every acquire() and release() with the updated count, including 0 on the final
     * release.
     */
    public interface ReferenceCountListener {
        void onReferenceCountDecremented(IbisDrmSession session, int referenceCount);
        void onReferenceCountIncremented(IbisDrmSession session, int referenceCount);
    }

    /**
     * Payload of DRM-thread messages; timeUs receives a new load-event id from LoadEventInfo, not
     * a time.
     */
    private static final class SessionMessage {
        public final boolean allowRetry;
        public final long timeUs;
        public final long elapsedRealtime;
        public final Object payload;

        public SessionMessage(long timeUs, boolean allowRetry, long elapsedRealtime, Object payload) {
            this.timeUs = timeUs;
            this.allowRetry = allowRetry;
            this.elapsedRealtime = elapsedRealtime;
            this.payload = payload;
        }
    }

    final UUID schemeUuid;
    final IbisMediaDrmCallback keyManager;
    private final ProvisioningManager sessionCallback;
    private final ReferenceCountListener referenceListener;
    private final ExoMediaDrm mediaDrm;
    private final int licenseType;
    private final boolean secureSession;
    private final boolean skipLicense;
    /**
     * Null when an offline key set id was given, because the keys then come from the stored
     * license instead of init data.
     */
    public final List<DrmInitData.SchemeData> schemeDataList;
    private final byte[] initData;
    private final OfflineLicenseUtil keyRestoreHelper;
    private final DrmKeyListener eventListener;
    private final Handler callbackHandler;
    /**
     * Merged into requestProperties before the properties returned by the callback, so the
     * callback's values win on duplicate keys.
     */
    private final HashMap<String, String> extraProperties;

    private CryptoConfig mediaCrypto;
    /**
     * Runs on the playback looper, so every state change driven by a request result happens on
     * that thread, not on the DRM thread.
     */
    final SessionResultHandler resultHandler;
    private HandlerThread drmThread;
    /**
     * Only exposed by getError() while the state is error; cleared on the final release.
     */
    private DrmSessionException sessionError;

    private int referenceCount;
    private int state;
    /**
     * Null until openSession succeeds; cleared when provisioning is required or on the final
     * release.
     */
    private byte[] sessionId;

    /**
     * Null unless handleSessionResult found at least one property; requestLicense creates it on
     * demand to add its PlayReady entries.
     */
    private HashMap<String, String> requestProperties;
    /**
     * Compared by identity with the request echoed in each result, so a reply to a superseded or
     * cleared request is ignored.
     */
    private ExoMediaDrm.KeyRequest pendingKeyRequest;
    private ExoMediaDrm.ProvisionRequest pendingProvisionRequest;

    /**
     * When set, a later NotProvisionedException in openSession asks for provisioning one more time
     * even if provisioning was not allowed.
     */
    private boolean provisionRetried;
    /**
     * Once set it is never cleared in this class, so the invalid-challenge reprovisioning is tried
     * at most once per session object.
     */
    private boolean invalidChallengeSeen;

    public IbisDrmSession(UUID schemeUuid, ExoMediaDrm mediaDrm,
            ProvisioningManager sessionCallback, ReferenceCountListener referenceListener,
            List<DrmInitData.SchemeData> schemeDataList, byte[] initData, int licenseType,
            boolean secureSession, boolean skipLicense, byte[] offlineKeySetId, OfflineLicenseUtil keyRestoreHelper,
            HashMap<String, String> extraProperties,
            IbisMediaDrmCallback keyManager, Looper playbackLooper, Handler callbackHandler, DrmKeyListener eventListener) {
        // Query and release modes work only on an existing offline license, so they require its
        // key set id up front.
        if (licenseType == DefaultDrmSessionManager.MODE_QUERY || licenseType == DefaultDrmSessionManager.MODE_RELEASE) {
            Assertions.checkNotNull(offlineKeySetId);
        }

        this.schemeUuid = schemeUuid;
        this.sessionCallback = sessionCallback;
        this.referenceListener = referenceListener;
        this.mediaDrm = mediaDrm;
        this.licenseType = licenseType;
        this.secureSession = secureSession;
        this.skipLicense = skipLicense;

        // An offline key set id takes precedence: init data and scheme data are dropped even if
        // they were passed.
        if (offlineKeySetId != null) {
            this.offlineKeySetId = offlineKeySetId;
            this.schemeDataList = null;
            this.initData = null;
        } else {
            this.initData = initData;
            this.schemeDataList = Collections.unmodifiableList(Assertions.checkNotNull(schemeDataList));
        }

        this.keyRestoreHelper = keyRestoreHelper;
        this.extraProperties = extraProperties;
        this.keyManager = keyManager;

        this.callbackHandler = callbackHandler;
        this.eventListener = eventListener;
        this.state = DrmSession.STATE_OPENING;
        // The session starts in opening state; acquire() checks this on the first reference, so a
        // fully released session cannot be acquired again.
        this.resultHandler = new SessionResultHandler(playbackLooper);
    }

    /**
     * Reads two bytes, low byte first. For example, data[index]=0x34 and data[index+1]=0x12 give
     * 0x1234.
     */
    private int readLittleEndianShort(byte[] data, int index) {
        return (data[index + 1] & 0xFF) << 8 | (data[index] & 0xFF);
    }
    /**
     * Only a 500 status can carry a redirect. The Location header is tried first, and the body is
     * parsed for a RedirectUrl entry only if that header is absent. A 403, for example, always
     * yields null.
     */
    private String getRedirectUrl(DrmKeyInfo responseInfo) {
        if (responseInfo.statusCode != 500) {
            return null;
        }
        String url = getHeaderValue(responseInfo.headers, "Location", 0);
        if (url == null && responseInfo.body != null) {
            // for non-silent URL
            try {
                HashMap<String, String> result = DrmErrorParser.parse(responseInfo.body);
                if (result != null) {
                    url = result.get("RedirectUrl");
                    MediaLog.note("IbisDrmSession", "non-silent URL: " + url);
                }
            } catch (Exception e) {
                MediaLog.debug("IbisDrmSession", "no non-silent URL in the error response: " + e.toString());
            }
        }
        return url;
    }
    private String getHeaderValue(Map<String, List<String>> headers, String headerName, int pos) {
        List<String> valueList = (headers != null) ? headers.get(headerName) : null;
        // The list may hold fewer values than requested.
        String value = (valueList == null) ? null :
                (pos < valueList.size()) ? valueList.get(pos) : null;
        return value;
    }

    /**
     * Goes straight to dispatchError and never starts provisioning; only handleKeyResponseError
     * does that.
     */
    private void handleError(final Exception e) {
        dispatchError(e, null, true);
    }
    /**
     * A NotProvisionedException closes the current session, returns the state to opening and asks
     * the manager for provisioning. Any other failure is wrapped and dispatched as an error.
     */
    private void handleKeyResponseError(Exception e, final DrmKeyInfo responseInfo) {
        if (e instanceof NotProvisionedException) {
            if (sessionId != null && mediaDrm != null) {
                mediaDrm.closeSession(sessionId);
            }
            sessionId = null;
            state = DrmSession.STATE_OPENING;
            sessionCallback.provisionRequired(this);
        } else {
            Exception exception = e;
            DrmKeyInfo usedResponseInfo = responseInfo;
            // An HTTP failure, for example status 500 with a Location header, becomes a
            // KeyResponseHttpResponseException carrying 500 and that URL. The response info from
            // the exception replaces the one passed in.
            if (e instanceof KeyResponseHttpException) {
                usedResponseInfo = ((KeyResponseHttpException)e).keyResponseInfo;
                String redirectedUrl = getRedirectUrl(usedResponseInfo);
                exception = new KeyResponseHttpResponseException("Network Error", e, usedResponseInfo.statusCode, redirectedUrl);
            } else {
                exception = new KeyResponseException(e);
            }
            dispatchError(exception, usedResponseInfo, true);
        }
    }
    private void dispatchError(final Exception e, final DrmKeyInfo responseInfo, final boolean retry) {
        // Stored before any callback runs, so getError() reflects it as soon as the state turns to
        // error.
        sessionError = new DrmSessionException(e, 1000);
        // A failure inside onKeyResult is swallowed so the listener still hears about the original
        // error.
        try {
            keyManager.onKeyResult(schemeUuid, e);
        } catch (Exception _e) {
        }
        if (callbackHandler != null && eventListener != null) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDrmSessionManagerError(e, responseInfo, retry);
                }
            });
        }
        // An error never downgrades a session that already holds keys. In state 4 the error only
        // reaches the listener, and getError() keeps returning null.
        if (state != DrmSession.STATE_OPENED_WITH_KEYS) {
            state = DrmSession.STATE_ERROR;
        }
    }

    /**
     * Receives the result of a preparation message: either an exception or the callback's
     * request-property map. It acts only while a session is open, and ignores results that arrive
     * after release or provisioning resets.
     */
    private void handleSessionResult(Object result) {
        if (state == DrmSession.STATE_OPENED || state == DrmSession.STATE_OPENED_WITH_KEYS) {
            if (result instanceof Exception) {
                handleError((Exception) result);
                return;
            }
            Map<String,String> header = (Map<String,String>)result;

            // extraProperties are copied first and the callback's header second, so for a key
            // present in both the header value is kept.
            requestProperties = new HashMap<String, String>();
            if (extraProperties != null) {
                requestProperties.putAll(extraProperties);
            }
            if (header != null) {
                requestProperties.putAll(header);
            }
            // An empty map becomes null, so getKeyRequest receives null rather than an empty map.
            if (requestProperties.isEmpty()) {
                requestProperties = null;
            }

            // re-test for offline keys.
            restoreKeys();
        }
    }
    private boolean hasOpenSession() {
        return state == DrmSession.STATE_OPENED || state == DrmSession.STATE_OPENED_WITH_KEYS;
    }
    /**
     * Handles the DRM-thread result of a key request. It either installs the license or, in
     * release mode, applies the release response.
     */
    private void handleKeyResponse(Object request, Object response) {
        // The request reference must be the very object still pending; a reply to a request
        // replaced by a newer one, or cleared by release(), is dropped.
        if (request != pendingKeyRequest || !hasOpenSession()) {
            // This event is stale.
            return;
        }
        pendingKeyRequest = null;
        if (response instanceof Exception) {
            Exception e = (Exception) response;
            handleKeyResponseError(e, null);
            return;
        }
        DrmKeyInfo responseInfo = null;
        try {
            responseInfo = (DrmKeyInfo) response;
            if (responseInfo.body == null) {
                handleError(new KeyResponseIOException(new IOException("License Download Fail")));
                return;
            }
            // Release mode applies the response to the stored key set id and only reports removal.
            // The state and the key-result reset stay unchanged.
            if (licenseType == DefaultDrmSessionManager.MODE_RELEASE) {
                mediaDrm.provideKeyResponse(Util.castNonNull(offlineKeySetId), responseInfo.body);
                if (callbackHandler != null && eventListener != null) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            eventListener.onDrmKeysRemoved();
                        }
                    });
                }
            } else {
                // A null key set id is treated as a failure; an empty one is accepted but never
                // stored as the offline id.
                byte[] keySetId = mediaDrm.provideKeyResponse(sessionId, responseInfo.body);
                if (keySetId == null) {
                    handleError(new MediaDrmException("KeySetId get Fail"));
                    return;
                }

                // The offline id is refreshed only when the license was fetched as a download or
                // as a renewal of an existing offline license.
                if (licenseType == DefaultDrmSessionManager.MODE_DOWNLOAD
                        || (licenseType == DefaultDrmSessionManager.MODE_PLAYBACK && offlineKeySetId != null)) {
                    if (keySetId.length != 0) {
                        // Save offline KeySetId.
                        offlineKeySetId = keySetId;
                    }
                }
                state = DrmSession.STATE_OPENED_WITH_KEYS;
                if (callbackHandler != null && eventListener != null) {
                    DrmKeyInfo loaded = responseInfo;
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skip the callback for bypassed responses.
                            if (loaded.url != null && loaded.url.startsWith("bypass:")) {
                                return;
                            }
                            eventListener.onDrmKeysLoaded(schemeUuid, loaded);
                        }
                    });
                }
                // reset errors here since we had a success.
                keyManager.onKeyResult(schemeUuid, (Throwable) null);
            }
        } catch (Exception e) {
            // From API 28 the exception is wrapped with the media DRM metrics. A
            // NotProvisionedException thrown by provideKeyResponse is passed on as-is below 28 and
            // still triggers provisioning there.
            if (Build.VERSION.SDK_INT >= 28) {
                handleKeyResponseError(MediaDrmMetrics.wrapWithMetrics(mediaDrm.getMetrics(), e), responseInfo);
            } else {
                handleKeyResponseError(e, responseInfo);
            }
        }
    }
    /**
     * Loads and restores offline keys, if required.
     *
     * @param allowRetry Whether a key request may be retried if it fails.
     */
    private void loadKeysForMode(boolean allowRetry) {
        // With skipLicense the session stays open without keys and no request is made.
        if (skipLicense) {
            return;
        }
        // Fails fast if called without an open session.
        final byte[] sessionId = Util.castNonNull(this.sessionId);
        switch (licenseType) {
            case DefaultDrmSessionManager.MODE_PLAYBACK:
            case DefaultDrmSessionManager.MODE_QUERY:
                // Without an offline license, preparation is posted. Its result reaches
                // restoreKeys through handleSessionResult, and restoreKeys then restores or
                // requests streaming keys.
                if (this.offlineKeySetId == null) {
                    keyType = ExoMediaDrm.KEY_TYPE_STREAMING;
                    postPreparation();
                } else if (state == DrmSession.STATE_OPENED_WITH_KEYS || tryRestoreKeys()) {
                    long remainingSeconds = getRemainingDuration();
                    // Trace: in playback mode, 45 or 0 seconds left leads to an offline renewal
                    // through preparation, and 3600 leads to restored keys. In query mode, 30
                    // seconds counts as restored and 0 raises KeysExpiredException.
                    if (licenseType == DefaultDrmSessionManager.MODE_PLAYBACK && remainingSeconds <= 60) {
                        MediaLog.note("IbisDrmSession", "Offline license has expired or will expire soon. "
                                + "Remaining seconds: " + remainingSeconds);
                        keyType = ExoMediaDrm.KEY_TYPE_OFFLINE;
                        postPreparation();
                    } else if (remainingSeconds <= 0) {
                        handleError(new KeysExpiredException());
                    } else {
                        state = DrmSession.STATE_OPENED_WITH_KEYS;
                        if (callbackHandler != null && eventListener != null) {
                            callbackHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    eventListener.onDrmKeysRestored();
                                }
                            });
                        }
                    }
                }
                break;
            case DefaultDrmSessionManager.MODE_DOWNLOAD:
                // Each failed restore attempt dispatches its own RestoreKeyException. Without an
                // offline id, keys are requested straight away.
                if (this.offlineKeySetId != null && !tryRestoreKeys()) {
                    // try restoring once more before requesting keys
                    if (tryRestoreKeys()) {
                        requestKeys(sessionId, ExoMediaDrm.KEY_TYPE_OFFLINE, allowRetry);
                    }
                } else {
                    requestKeys(sessionId, ExoMediaDrm.KEY_TYPE_OFFLINE, allowRetry);
                }
                break;
            case DefaultDrmSessionManager.MODE_RELEASE:
                Assertions.checkNotNull(offlineKeySetId);
                Assertions.checkNotNull(this.sessionId);
                // Release needs the stored keys loaded into the session before a release request
                // can be built from the key set id.
                if (tryRestoreKeys()) {
                    requestKeys(offlineKeySetId, ExoMediaDrm.KEY_TYPE_RELEASE, allowRetry);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Posts load-started, builds the request from the scheme data and current request properties,
     * and hands it to the DRM thread. handleKeyResponse then takes the reply on the playback
     * looper.
     */
    private void requestKeys(final byte[] id, final int requestType, boolean allowRetry) {
        try {
            if (callbackHandler != null && eventListener != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onDrmKeysLoadStarted(schemeUuid);
                    }
                });
            }
            // get license request.
            pendingKeyRequest = mediaDrm.getKeyRequest(id, schemeDataList, requestType, requestProperties);
            final ExoMediaDrm.KeyRequest keyRequest = pendingKeyRequest;
            if (callbackHandler != null && eventListener != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onDrmKeyRequest(keyRequest.getData());
                    }
                });
            }
            // Message 2 is the key-request case on the DRM thread; allowRetry travels inside the
            // SessionMessage.
            Util.castNonNull(requestHandler).sendRequest(2, pendingKeyRequest, allowRetry);
        } catch (IllegalArgumentException e) {
            // PlayReady falls back to a challenge built from the init data header. That request
            // is sent without retry.
            if (schemeUuid.equals(C.PLAYREADY_UUID)) {
                // build the license challenge from the PlayReady header instead
                requestLicense(false);
            } else {
                if (Build.VERSION.SDK_INT >= 28) {
                    handleRequestError(MediaDrmMetrics.wrapWithMetrics(mediaDrm.getMetrics(), e));
                } else {
                    handleRequestError(new DrmKeyRequestIllegalArgumentException(e));
                }
            }
        } catch (NotProvisionedException e) {
            // Not-provisioned failures are routed through handleRequestError, which turns them
            // into a provisioning request rather than a plain error.
            if (Build.VERSION.SDK_INT >= 28) {
                handleRequestError(MediaDrmMetrics.wrapWithMetrics(mediaDrm.getMetrics(), e));
            } else {
                handleRequestError(e);
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= 28) {
                handleRequestError(MediaDrmMetrics.wrapWithMetrics(mediaDrm.getMetrics(), e));
            } else {
                handleRequestError(new DrmKeyRequestException(e));
            }
        }
    }
    /**
     * Used for failures while building a request. Only a NotProvisionedException reaches the
     * provisioning path; a metrics-wrapped one from API 28 counts as provisioned only if the
     * wrapper keeps that type.
     */
    private void handleRequestError(Exception e) {
        if (e instanceof NotProvisionedException) {
            // require provisioning.
            handleKeyResponseError(e, null);
        } else {
            handleError(e);
        }
    }

    /**
     * Accepts a reply only for the pending provisioning request, and only while opening or open.
     * handleKeyResponseError resets the state to opening before asking for provisioning, so
     * replies still arrive after that reset.
     */
    private void handleProvisionResponse(Object request, Object response) {
        if (request != pendingProvisionRequest || !(state == DrmSession.STATE_OPENING || hasOpenSession())) {
            // This event is stale.
            return;
        }

        // Cleared before any outcome is reported, so a second reply to the same request would be
        // ignored.
        pendingProvisionRequest = null;
        if (response instanceof Exception) {
            if(schemeUuid.equals(C.PLAYREADY_UUID)) {
                // PlayReady: when the DRM reports a reference time, provide the reference-clock tag
                // as the provisioning response instead.
                ExoMediaDrm iMediaDrm = mediaDrm;
                // -1 marks the reference time as unavailable: either the property is missing
                // (NullPointerException) or it is not numeric.
                long releaseTime = -1;
                if (iMediaDrm instanceof PlayReadyMediaDrm) {
                    try {
                        releaseTime = Long.parseLong(iMediaDrm.getPropertyString("ReferenceTime"));
                    } catch (NullPointerException | NumberFormatException nfe){
                        releaseTime = -1;
                    }

                    if(releaseTime != -1) {
                        // pendingProvisionRequest is already null, so passing it makes the
                        // recursive call pass the stale check. The tag is not an Exception, so it
                        // is handed to provideProvisionResponse and reported as completed.
                        handleProvisionResponse(pendingProvisionRequest, REFERENCE_CLOCK_TAG);
                        return;
                    }
                }
            }
            if (response instanceof IllegalStateException) {
                DrmProvisionRequestIllegalStateException e = new DrmProvisionRequestIllegalStateException(((IllegalStateException)response));
                sessionCallback.onProvisionError(e);
            } else {
                sessionCallback.onProvisionError((Exception) response);
            }
            return;
        }
        try {
            // A DeniedByServerException and any other failure are reported the same way; only
            // success reaches onProvisionCompleted.
            mediaDrm.provideProvisionResponse((byte[]) response);
        } catch (DeniedByServerException e) {
            if (Build.VERSION.SDK_INT >= 28) {
                sessionCallback.onProvisionError(MediaDrmMetrics.wrapWithMetrics(mediaDrm.getMetrics(), e));
            } else {
                sessionCallback.onProvisionError(e);
            }
            return;
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= 28) {
                sessionCallback.onProvisionError(MediaDrmMetrics.wrapWithMetrics(mediaDrm.getMetrics(), e));
            } else {
                sessionCallback.onProvisionError(e);
            }
            return;
        }
        sessionCallback.onProvisionCompleted();
    }

    /**
     * Tries to open a session, asking for provisioning when the device is not provisioned.
     * @return whether there is an active open session (true) or not (false).
     */
    private boolean openSession(boolean allowProvisioning) {
        // Returns early so a session already opened, with or without keys, is never opened twice.
        if (hasOpenSession()) {
            return true;
        }
        try {
            sessionId = mediaDrm.openSession();
            // The state is set before the null check. A null id makes checkNotNull throw, and the
            // generic catch below reports it as an error.
            state = DrmSession.STATE_OPENED;
            Assertions.checkNotNull(sessionId);
            return true;
        } catch (NotProvisionedException e) {
            // Trace: with allowProvisioning true and systemId "2147483647", provisionRetried
            // becomes true and provisioning is requested. A later openSession(false), such as from
            // reopenSession, that fails again clears the flag and requests provisioning once more.
            // A third failure is reported as an error.
            if (allowProvisioning || provisionRetried) {
                if (provisionRetried) {
                    provisionRetried = false;
                } else {
                    String tmp = mediaDrm.getPropertyString("systemId");

                    Pattern p = Pattern.compile("([+-]?\\d+)");  // match a numeric string
                    if (tmp != null && p.matcher(tmp).matches()) {
                        provisionRetried = (Integer.parseInt(tmp) == Integer.MAX_VALUE);
                    }
                }
                sessionCallback.provisionRequired(this);
            } else {
                // With provisioning not allowed, the failure is dispatched as a plain error and
                // the state becomes error.
                if (Build.VERSION.SDK_INT >= 28) {
                    handleError(MediaDrmMetrics.wrapWithMetrics(mediaDrm.getMetrics(), e));
                } else {
                    handleError(new NotProvisionedException(e.getMessage()));
                }
            }
        } catch (Exception e) {
            // Below API 28 any other open failure is also reported as a NotProvisionedException
            // with the same message. It goes through handleError, so it does not trigger
            // provisioning.
            if (Build.VERSION.SDK_INT >= 28) {
                handleError(MediaDrmMetrics.wrapWithMetrics(mediaDrm.getMetrics(), e));
            } else {
                handleError(new NotProvisionedException(e.getMessage()));
            }
        } catch (Throwable e) {
            // Non-Exception throwables such as Errors end here, wrapped so the listener still
            // receives an Exception.
            handleError(new DrmOpenSessionException(e));
        }
        return false;
    }
    /**
     * PlayReady fallback used when getKeyRequest rejected its arguments. It builds the challenge
     * from the header found in the init data and sends it as a normal key request on message 2.
     */
    private void requestLicense(boolean allowRetry) {
        try {
            // Opens a session directly on the media DRM if none exists, without changing the
            // session state.
            if(sessionId == null) {
                sessionId = mediaDrm.openSession();
            }
            // On the devices matched in adjustInitData the init data is first wrapped in a PSSH
            // atom. parseUuid then finds it, and the scheme-specific payload is extracted again.
            byte[] pssh = adjustInitData(schemeUuid, initData);
            UUID uuid = PsshAtomUtil.parseUuid(pssh);
            if (uuid != null) {
                pssh = PsshAtomUtil.parseSchemeSpecificData(pssh, uuid);
            }
            // The key type comes from app settings here, not from the keyType field.
            int requestType = getKeyType();
            if (requestProperties == null) {
                requestProperties = new HashMap<String, String>();
            }
            // These two properties are added to the shared map, so they are also present in any
            // later key request built from requestProperties.
            requestProperties.put("Header", parsePlayReadyHeader(pssh));
            requestProperties.put("Action", "GenerateLicChallenge");

            ExoMediaDrm.KeyRequest request = mediaDrm.getKeyRequest(sessionId, schemeDataList, requestType, requestProperties);
            pendingKeyRequest = request;
            requestHandler.sendRequest(2, request, allowRetry);
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= 28) {
                handleRequestError(MediaDrmMetrics.wrapWithMetrics(mediaDrm.getMetrics(), e));
            } else {
                handleRequestError(e);
            }
        }
    }
    /**
     * Returns the first type-1 record decoded as UTF-16LE, or null when there is none or the data
     * is null. Trace: bytes 6–7 = 01 00 (type 1) and 8–9 = 10 00 (size 16) decode bytes 10–25 as
     * eight characters.
     */
    public String parsePlayReadyHeader(byte[] headerData) {
        String header = null;
        if (headerData != null) {
            int headerLength = headerData.length;
            // The first 6 bytes are skipped before the first record.
            long offset = 6;
            int recordCount = 0;
            // The bound keeps room for the 4-byte record type and size read next.
            while (offset <= headerLength - 4) {
                int recordType = readLittleEndianShort(headerData, (int) offset);
                offset += 2;
                int recordSize = readLittleEndianShort(headerData, (int) offset);
                offset += 2;
                // A size under 4 stops the scan instead of looping on a record that cannot advance
                // past its own fields.
                if (recordSize < 4) {
                    MediaLog.report("IbisDrmSession", "PlayReady record is too small");
                    break;
                }
                // A type-1 record that would run past the end of the data is skipped like any
                // other record.
                if (recordType == 1 && offset + recordSize <= headerData.length) { // RM_HEADER, Rights Management Header
                    // Header data string (which is UTF-16LE) is in the form of
                    //      <WRMHEADER>........</WRMHEADER>
                    try {
                        header = new String(headerData, (int)offset, recordSize, "UTF-16LE");
                    } catch (UnsupportedEncodingException e) {
                        header = null;
                    }
                    break;
                }
                offset += recordSize;
                if (--recordCount == 0) {
                    MediaLog.note("IbisDrmSession", "No more playready records");
                    break;
                }
            }
        }
        return header;
    }

    /**
     * Wraps PlayReady init data in a PSSH atom only on one manufacturer whose model names start
     * with "AFT". On every other device the bytes are returned unchanged.
     */
    private static byte[] adjustInitData(UUID uuid, byte[] initData) {
        if (uuid.equals(C.PLAYREADY_UUID) && "Amazon".equals(Util.MANUFACTURER) && Util.MODEL.startsWith("AFT")) {
            return PsshAtomUtil.buildPsshAtom(C.PLAYREADY_UUID, initData);
        }
        return initData;
    }
    /**
     * Defaults to 1, the same value as ExoMediaDrm.KEY_TYPE_STREAMING. A non-numeric "drm.keytype"
     * setting is logged and leaves that default, and an empty one is ignored.
     */
    private int getKeyType() {
        int requestType = 1;
        try {
            AppSettings appSettings = AppSettings.getInstance();
            String keytype = appSettings.getString("drm.keytype");
            if (!TextUtils.isEmpty(keytype)) {
                requestType = Integer.parseInt(keytype);
            }
        } catch(NumberFormatException e) {
            MediaLog.logError("IbisDrmSession", "invalid DRM key type: " + e);
        }

        return requestType;
    }
    private long getRemainingDuration() {
        // Schemes other than Widevine never expire by this measure, so b() returns false for them.
        if (!C.WIDEVINE_UUID.equals(schemeUuid)) {
            return Long.MAX_VALUE;
        }
        // Throws if the Widevine helper returns no pair. The smaller of the license and playback
        // durations left is used, so either running out counts as expiry.
        Pair<Long, Long> licenseDurationRemainingSec = Assertions.checkNotNull(WidevineUtil.getLicenseDurationRemainingSec(this));
        return Math.min(licenseDurationRemainingSec.first, licenseDurationRemainingSec.second);
    }

    /**
     * Acts only on playback sessions that hold keys; any other mode or state ignores the expiry
     * event.
     */
    private void onKeysExpired() {
        if (licenseType == DefaultDrmSessionManager.MODE_PLAYBACK
                && state == DrmSession.STATE_OPENED_WITH_KEYS) {
            // The state drops to opened first, because dispatchError would leave a session holding
            // keys untouched. Only this step lets the expiry move the session to error.
            state = DrmSession.STATE_OPENED;
            handleError(new KeysExpiredException());
        }
    }
    /**
     * Reloads keys through loadKeysForMode with retry off. In playback mode that flag is never
     * passed on, because loadKeysForMode reaches restoreKeys and only forwards allowRetry in
     * download and release modes.
     */
    private void refreshKeys() {
        // Keys can only be refreshed in licenseType == 0
        if (licenseType == DefaultDrmSessionManager.MODE_PLAYBACK
                && state == DrmSession.STATE_OPENED_WITH_KEYS) {
            Util.castNonNull(sessionId);
            loadKeysForMode(false);
        }
    }
    private void postPreparation() {
        MediaLog.debug("IbisDrmSession", "=== " + HexUtils.getCallerLocation() + " === postPreparation");
        // The message carries no SessionMessage, so the DRM thread sees a null payload and reads
        // the request properties from the callback.
        requestHandler.obtainMessage(1).sendToTarget();
    }
    /**
     * Asks the offline helper first. Support level 0 goes straight to a key request; any other
     * level tries to restore a stored license into the open session.
     */
    private void restoreKeys() {
        // restore keys.
        int supportLevel = keyRestoreHelper.getOfflineSupportLevel(schemeUuid, mediaDrm);
        if (supportLevel != 0) {
            if (keyRestoreHelper.restoreLicense(schemeUuid, mediaDrm, sessionId, initData)) {
                // setup state OPENED_WITH_KEYS;
                state = DrmSession.STATE_OPENED_WITH_KEYS;
                if (callbackHandler != null && eventListener != null) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            eventListener.onDrmKeysLoadStarted(schemeUuid);
                        }
                    });
                    // A synthetic response with status 0 marks restored keys for the listener.
                    final DrmKeyInfo response = new DrmKeyInfo(0, null, null, null, true);
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            eventListener.onDrmKeysLoaded(schemeUuid, response);
                        }
                    });
                }
                // clear errors here since the keys were restored.
                try {
                    keyManager.onKeyResult(schemeUuid, (Throwable) null);
                } catch (Exception e) {
                }
            }
            else if (supportLevel == 1) {
                // still not able to restore the keys, do key request.
                requestKeys(sessionId, keyType, true);
            } else {
                // When the support level is neither 0 nor 1 and the restore fails, a
                // CryptoException is dispatched instead of a key request.
                if (Build.VERSION.SDK_INT >= 31) {
                    handleError(new MediaCodec.CryptoException(1, "restoreKey fail"));
                } else {
                    handleError(new MediaCodec.CryptoException(1, "restoreKey fail"));
                }
            }
        } else {
            // request keys.
            requestKeys(sessionId, keyType, true);
        }
    }
    /**
     * Loads the stored key set into the current session. A failure is logged and dispatched as a
     * RestoreKeyException, so a false return always means an error has already been reported.
     */
    private boolean tryRestoreKeys() {
        try {
            mediaDrm.restoreKeys(sessionId, offlineKeySetId);
            return true;
        } catch (Exception e) {
            MediaLog.reportFailure("IbisDrmSession", "Error while trying to restore keys.", e);
            handleError(new RestoreKeyException(e));
        }
        return false;
    }

//-- DrmSession methods
    /**
     * Returns whether the given id equals this session's id.
     */
    public boolean matchesSessionId(byte[] requestKeyId) { return Arrays.equals(sessionId,requestKeyId); }
    /**
     * Get the current state of this DRM session.
     *
     * @return The current state of this DRM session.
     */
    @Override
    public final int getState() { return state; }

    /** Returns the current {@link DrmSession.DrmSessionException} if the session is in the error state, or null otherwise. */
    @Override
    public final DrmSessionException getError() {
        // A session holding keys that hit a later error still returns null here, because
        // dispatchError keeps the state.
        return state == DrmSession.STATE_ERROR ? sessionError : null;
    }
    /**
     * Returns the {@link CryptoConfig} of this session, creating it once the keys are loaded.
     */
    @Override
    public CryptoConfig getCryptoConfig() {
        // Callers must check the state first: in error state this throws instead of returning
        // null.
        if (state == DrmSession.STATE_ERROR) {
            throw new IllegalStateException();
        }
        // Before keys are loaded this returns null. The config is created once and cached until
        // release.
        if (mediaCrypto == null && state == DrmSession.STATE_OPENED_WITH_KEYS) {
            try {
                mediaCrypto = mediaDrm.createCryptoConfig(sessionId);
            } catch (MediaCryptoException e) {
                MediaLog.noteException("IbisDrmSession", e);
                // The state stays at opened with keys, so the cache stays null and the next call
                // tries again.
                handleError(e);
            }
        }
        return mediaCrypto;
    }

    /**
     * Get the UUID of this session's DRM scheme.
     *
     * @return The DRM scheme's UUID.
     */
    @Override
    public UUID getSchemeUuid() {   return schemeUuid;  }

    /**
     * Returns the secure session flag given at construction.
     */
    @Override
    public boolean playClearSamplesWithoutKeys() { return secureSession; }

    @Override
    public boolean requiresSecureDecoder(String mimeType) {
        // Throws IllegalStateException when no session is open.
        return mediaDrm.requiresSecureDecoder(Assertions.checkStateNotNull(sessionId), mimeType);
    }

    /**
     * Returns the UUID of the protection scheme that the session uses.
     */
    public UUID f() {   return schemeUuid;  }

    @Override
    public byte[] getOfflineLicenseKeySetId() {   return offlineKeySetId;  }

    /**
     * Returns null instead of querying when no session is open.
     */
    @Override
    public Map<String, String> queryKeyStatus() {   return sessionId == null ? null : mediaDrm.queryKeyStatus(sessionId);  }

//-- DrmSession
    @Override
    public void acquire(DrmSessionEventListener.EventDispatcher eventDispatcher) {
        // The count must never be negative; a mismatched release trips this check first.
        Assertions.checkState(referenceCount >= 0);
        // Only the first reference starts the DRM thread and opens the session. Later calls just
        // count, and the event dispatcher is not used.
        if (++referenceCount == 1) {
            // Assert this is the first acquisition in the session lifecycle.
            Assertions.checkState(state == DrmSession.STATE_OPENING);
            drmThread = new HandlerThread("DrmRequestHandler");
            drmThread.start();
            requestHandler = new DrmRequestHandler(drmThread.getLooper());
            // Keys are loaded only when the session opened. If provisioning is needed, the manager
            // is asked instead and loading waits for a later reopen.
            if (openSession(true)) {
                loadKeysForMode(true);
            }
        }
        referenceListener.onReferenceCountIncremented(this, referenceCount);
    }

    @Override
    public void release(DrmSessionEventListener.EventDispatcher eventDispatcher) {
        // Releasing more times than acquiring fails here before anything is changed.
        Assertions.checkState(referenceCount > 0);

        if (--referenceCount == 0) {
            // Set first so any result handled afterwards fails the open-state checks in the
            // response handlers.
            state = DrmSession.STATE_RELEASED;
            Util.castNonNull(resultHandler).removeCallbacksAndMessages(null);
            // cancel() takes the handler's lock, so once it returns the DRM thread can no longer
            // post a result for an in-flight request.
            Util.castNonNull(requestHandler).cancel();
            requestHandler = null;
            Util.castNonNull(drmThread).quit();
            drmThread = null;
            if (mediaCrypto != null) {
                mediaCrypto = null;
            }
            sessionError = null;
            pendingKeyRequest = null;
            pendingProvisionRequest = null;
            // The media DRM session is closed only after both handlers are stopped, so no request
            // can use the closed id.
            if (sessionId != null) {
                mediaDrm.closeSession(sessionId);
                sessionId = null;
            }
        }

        // Notified on every release, including the last one with a count of 0.
        referenceListener.onReferenceCountDecremented(this, referenceCount);
    }

    /**
     * Checks if the license has expired.
     *
     * @return true if it is expired, false otherwise
     */
    public boolean b() { return (getRemainingDuration() <= 0); }

    /**
     * Reports an error for this session.
     *
     * @param e
     */
    public void handleSessionError(Exception e) { handleError(e); }

    /**
     * Gets a provision request, and then enqueue it.
     */
    public void requestProvisioning() {
        // Stores the request as pending and sends it as message 0. The reply reaches
        // handleProvisionResponse on the playback looper.
        try {
            pendingProvisionRequest = mediaDrm.getProvisionRequest();
            Util.castNonNull(requestHandler).sendRequest(0, pendingProvisionRequest, true);
        } catch (Exception e) {
            MediaLog.warn("IbisDrmSession", "provisioning error " + e);
            Exception exception = e;
            if (Build.VERSION.SDK_INT >= 28) {
                exception = MediaDrmMetrics.wrapWithMetrics(mediaDrm.getMetrics(), e);
            }
            // A failure is posted through the result handler as if the request had failed
            // remotely. It carries the current pending request, so it passes the stale check and
            // reaches onProvisionError.
            resultHandler.obtainMessage(0, Pair.create(pendingProvisionRequest, exception)).sendToTarget();
        }
    }

    /**
     * Provisioning is not allowed here, so only a set provisionRetried flag can lead to another
     * provisioning request.
     */
    public void reopenSession(){
        if (openSession(false)) {
            loadKeysForMode(true);
        }
    }

    /**
     * Runs key, preparation and provisioning requests on the DRM thread.
     */
    private class DrmRequestHandler extends Handler {
        /**
         * Guarded by this handler's lock together with the result posting at the end of
         * handleMessage.
         */
        private boolean cancelled;

        public DrmRequestHandler(Looper looper) { super(looper);  }

        public synchronized void cancel() {
            removeCallbacksAndMessages(null);
            cancelled = true;
        }
        /**
         * Makes a key or provisioning request.
         *
         * @param what The `what` to use for the event message.
         * @param requestResult The object from which the data to make the request can be obtained.
         * @param allowRetry Whether {@code requestResult} can indicate errors that can be retried.
         */
        void sendRequest(int what, Object requestResult, boolean allowRetry) {
            // A fresh load-event id and the current elapsed time are stored with the payload; only
            // the payload is read back in the shown code.
            obtainMessage(
                    what,
                    new SessionMessage(
                            LoadEventInfo.getNewId(),
                            allowRetry,
                            SystemClock.elapsedRealtime(),
                            requestResult))
                    .sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            // Null for preparation messages posted by postPreparation, which carry no object.
            SessionMessage requestData = (SessionMessage) msg.obj;
            // Holds either the result or the exception.
            Object sendResult = null;
            try {
                switch (msg.what) {
                    case 0:
                        sendResult = keyManager.executeProvisionRequest(schemeUuid, (ExoMediaDrm.ProvisionRequest) requestData.payload);
                        break;
                    case 1:
                        sendResult = keyManager.getRequestProperties(schemeUuid);
                        break;
                    case 2:
                        ExoMediaDrm.KeyRequest request = (ExoMediaDrm.KeyRequest) requestData.payload;
                        DrmKeyInfo responseInfo = keyManager.executeKeyRequest(schemeUuid, request, initData);
                        sendResult = responseInfo;
                        // Only statuses outside 200–299 are checked. For example, a 404 with a
                        // body is neither of the cases below, so it is returned as a normal result
                        // and its body is passed to provideKeyResponse.
                        if (responseInfo.statusCode < 200 || responseInfo.statusCode > 299) {
                            if (responseInfo.body == null) {
                                // No body means nothing can be handed to the media DRM, so the
                                // status alone becomes the error.
                                throw new KeyResponseHttpException("HTTP error: " + responseInfo.statusCode, responseInfo);
                            }
                            // for 401. device may not been authorized, try to reopen a session.
                            String responseString = new String(responseInfo.body);
                            // A 401 whose body contains both markers is treated as not provisioned
                            // the first time only. The key-response path then closes the session
                            // and requests provisioning. The body is decoded with the platform
                            // default charset.
                            if (responseInfo.statusCode == 401 && responseString.contains("106") && responseString.contains("INVALID_LICENSE_CHALLENGE") && !invalidChallengeSeen) {
                                invalidChallengeSeen = true;
                                throw new NotProvisionedException("HTTP error: " + responseInfo.statusCode + responseString);
                            }
                        }
                        break;
                    default:
                        // An unknown message type is caught below and posted back as an exception;
                        // SessionResultHandler then ignores it.
                        throw new RuntimeException();
                }
            } catch (UserPluginException e) {
                sendResult = e;
                MediaLog.debug("IbisDrmSession", "user plugin exception in handling drm message (" + msg.what + "), " + sendResult);

                // For key requests a plugin failure becomes a synthetic 500 response. Its body is
                // the message bytes and its URL is the request's server URL, so getRedirectUrl can
                // still parse a RedirectUrl from it.
                if (msg.what == 2) {
                    DrmKeyInfo responseInfo = new DrmKeyInfo(500, null, e.getMessage() != null ? e.getMessage().getBytes(Charset.forName("UTF-8")) : null, ((ExoMediaDrm.KeyRequest)(((SessionMessage)msg.obj).payload)).getLicenseServerUrl(), false);
                    // for 401. device may not been authorized, try to reopen a session.
                    if (e.getMessage() != null && e.getMessage().contains("106") && e.getMessage().contains("INVALID_LICENSE_CHALLENGE") && !invalidChallengeSeen) {
                        invalidChallengeSeen = true;
                        sendResult = new NotProvisionedException(e.getMessage());
                    } else
                        sendResult = new KeyResponseHttpException("HTTP error: " + e.getErrorCode(), responseInfo);
                } else
                    MediaLog.debug("IbisDrmSession", "exception in handling drm message (" + msg.what + "), " + sendResult);
            } catch (Exception e) {
                // Any other failure, including a KeyResponseHttpException or
                // NotProvisionedException thrown above, is posted back unchanged as the result.
                sendResult = e;
                MediaLog.error("IbisDrmSession", "Key/provisioning request produced an unexpected exception. Not retrying.", e);
            }
            // Holding the lock shared with cancel() ensures no result is posted after the final
            // release.
            synchronized (this) {
                if (!cancelled) {
                    resultHandler.obtainMessage(msg.what, Pair.create(requestData != null ? requestData.payload : null, sendResult)).sendToTarget();
                }
            }
        }
    }

    /**
     * Unpacks each (request, result) pair on the playback looper. Message 0 goes to provisioning,
     * 1 to session properties and 2 to the key response.
     */
    private class SessionResultHandler extends Handler {
        public SessionResultHandler(Looper looper) { super(looper); }

        @Override
        public void handleMessage(Message msg) {
            Pair<Object, Object> loadResult = (Pair<Object, Object>) msg.obj;
            Object request = loadResult.first;
            Object response = loadResult.second;
            switch (msg.what) {
                case 0:
                    handleProvisionResponse(request, response);
                    break;
                case 1:
                    // handle clearkey and offline license.
                    handleSessionResult(response);
                    break;
                case 2:
                    handleKeyResponse(request, response);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the key-required and key-expired events are acted on; all others are ignored.
     */
    public void onSessionEvent(int event) {
        switch (event) {
            case 2: // MediaDrm.EVENT_KEY_REQUIRED
                refreshKeys();
                return;
            case 3: // MediaDrm.EVENT_KEY_EXPIRED
                onKeysExpired();
                return;
            default:
                return;
        }
    }

    @Override
    public String toString() {
        // Short scheme names appear for PlayReady and Widevine; other schemes show their UUID.
        return "DrmSession(ibis "
                +  (schemeUuid == null ? "null" : schemeUuid.equals(C.PLAYREADY_UUID) ? "pr" : (schemeUuid.equals(C.WIDEVINE_UUID) ? "wv" : schemeUuid.toString()))
                + " ref=" + referenceCount
                + ", sid=" + describeSessionId(sessionId)
                + ", init=" + describeInitData(schemeUuid, initData)
                + ")";
    }

    /**
     * Shows printable ids as text and any other id as bracketed hex, for example "[0a1b]".
     */
    private static String describeSessionId(byte[] sessionId) {
        if (sessionId == null) {
            return "(null)";
        }
        if (HexUtils.isPrintable(sessionId)) {
            return HexUtils.toPrintableString(sessionId);
        }
        return "[" + HexUtils.toHex(sessionId) + "]";
    }

    /**
     * Shows a 4-byte hash prefix of the init data, followed by the key id in parentheses when
     * DrmUtil can parse one for the scheme.
     */
    private static String describeInitData(UUID schemeUuid, byte[] initData) {
        if (initData == null) {
            return "(null)";
        }
        UUID keyId = DrmUtil.parseKeyId(schemeUuid, initData);
        if (keyId != null) {
            return HexUtils.hashPrefix(initData, 4) + "(" + keyId + ")";
        }
        return HexUtils.hashPrefix(initData, 4);
    }
}
