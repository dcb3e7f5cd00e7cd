/*
 * Tracks server-inserted ads for an IbisPlayer and reports them through listeners, HTTP beacons
 * and the player's QoEManager. Session initialization sends a JSON body, which can carry a PAL
 * nonce, to the session URI and gets back the manifest and tracking URLs. Each new non-empty
 * player timeline triggers a fetch of the tracking JSON. A period change whose period id matches a
 * tracked adId starts a 100 ms progress poll that emits start and quartile events, and leaving
 * that period emits completion. Network work runs on a private HandlerThread, where message 0
 * starts session initialization and message 1 carries pause or resume. attachPlayer must come
 * before message 0, and release quits the thread and clears the state.
 */
package ini.dcm.mediaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.ads.interactivemedia.pal.ConsentSettings;
import com.google.ads.interactivemedia.pal.NonceLoader;
import com.google.ads.interactivemedia.pal.NonceLoaderException;
import com.google.ads.interactivemedia.pal.NonceManager;
import com.google.ads.interactivemedia.pal.NonceRequest;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import ini.dcm.mediaplayer.common.HttpUtil;
import ini.dcm.mediaplayer.ibis.IbisPlayer;
import ini.dcm.mediaplayer.ibis.QoEManager;


import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link IbisPlayer} の再生位置を監視することで、DAI(Dynamic Ad Insertion) された広告に関する通知を受け取ることのできるクラスです。
 *
 * <p>以下はこのクラスを使用した広告イベントの追跡方法です。<br>
 * まずは {@link Builder} を使用して、このクラスのインスタンスを作成します。<br>
 * {@link Builder} のコンストラクタには、Session Initialization の URI を渡します。<br>
 * {@link Builder#setSessionInitializationTimeoutMs} でタイムアウトとするミリ秒数、{@link Builder#setSessionInitializationRequestParameters} でリクエストパラメータ（{@link HashMap}）を必要に応じて指定します。<br>
 * {@link Builder#setAdTrackingListener} で広告トラッキング情報の更新を {@link OnAdTrackingListener} で受け取ります。<br>
 * {@link Builder#setAdEventListener} で広告のイベント（開始・完了・再生位置）のコールバックを {@link OnAdEventListener} で受け取ります。<br>
 * </p>
 */
public class MediaServerAds {
    // An unknown error occurred
    public static final int UNKNOWN_ERROR = 900;
    // An error occurred while accessing the session initialization server
    public static final int FAILED_TO_REQUEST_SESSION_INITIALIZATION = 1005;
    // An error occurred while accessing the server for ad tracking
    public static final int FAILED_TO_REQUEST_AD_TRACKING = 1006;
    // An error occurred while sending beacon
    public static final int FAILED_TO_REQUEST_BEACON = 1007;
    // Unexpected response from session initialization server
    public static final int UNKNOWN_SESSION_INITIALIZATION_RESPONSE = 1010;
    // Unexpected response from ad tracking server
    public static final int UNKNOWN_AD_TRACKING_RESPONSE = 1011;
    // An argument is invalid
    public static final int INVALID_ARGUMENTS = 1101;

    // Unknown error (PAL)
    public static final int PAL_UNKNOWN_ERROR = 100;
    // Invalid context (PAL)
    public static final int PAL_INVALID_CONTEXT = 102;
    // Invalid nonce request (PAL)
    public static final int PAL_INVALID_NONCE_REQUEST = 103;
    // Nonce too long (PAL)
    public static final int PAL_NONCE_TOO_LONG = 104;
    // Empty nonce (PAL)
    public static final int PAL_EMPTY_NONCE = 101;
    // Public key failed to load (PAL)
    public static final int PAL_PUBLIC_KEY_FAILED_TO_LOAD = 202;
    // Keyset failed to load (PAL)
    public static final int PAL_FAILED_TO_LOAD_KEYSET = 203;
    // Nonce encryption failed (PAL)
    public static final int PAL_ENCRYPTION_FAILED = 204;

    /**
     * Applied only when the matching builder value is still -1, at the moment the first request is
     * made.
     */
    private static final int DEFAULT_SESSION_INITIALIZATION_TIMEOUT_MS = 2000;
    private static final int DEFAULT_TRACKING_TIMEOUT_MS = 2000;

    /**
     * Tolerance for the progress ratio: a quartile fires only once progress exceeds its threshold
     * by more than this, and any ratio below it counts as position zero.
     */
    private static final double MAX_ERROR = 1e-6;

    private OnAdEventListener adEventListener;
    private OnAdErrorListener adErrorListener;
    private OnAdTrackingListener adTrackingListener;
    private IbisPlayer ibisPlayer;
    /**
     * Valid ads from the most recent tracking response, used both to drop duplicates before
     * notifying the tracking listener and to match playing periods to ads; parseAdAvails replaces
     * it after each full parse.
     */
    private List<MediaTailorAdEvent> adEvents;
    private MediaServerAdsPlayerListener playerListener;
    private String sessionInitializationUri;
    private HashMap<String, String> requestParameters;
    /**
     * Built by initializeSession from the session URI prefix and the response's trackingUrl path;
     * fetchAdTracking does nothing while it is null or empty.
     */
    private String trackingUrl;
    /**
     * The ad whose period is playing; while it is non-null, the next period change emits COMPLETED
     * and the complete beacon for it.
     */
    private MediaTailorAdEvent currentAdEvent;
    /**
     * Highest progress event already emitted for the current ad; it is set to null on entering an
     * ad period so that STARTED fires first, and a value of COMPLETED stops the progress poll.
     */
    private Event lastEvent;
    private boolean beaconTransmissionEnabled;
    private HashMap<String, String> beaconRequestHeaders;
    private Context context;
    private NonceLoader nonceLoader;
    private NonceManager nonceManager;
    private PALSettings palSettings;
    private HandlerThread handlerThread;
    /**
     * -1 means "not set", and the default is substituted on first use; trackingTimeoutMs below
     * follows the same rule.
     */
    private long timeoutMs;
    private long trackingTimeoutMs;
    private EventHandler eventHandler;
    private ProgressRunnable progressRunnable;
    /**
     * True only between entering a period that matches a tracked adId and the next period change;
     * getCurrentTime, getDuration and OM event forwarding depend on it.
     */
    private boolean adActive;
    /**
     * Set by pause and resume OM events; only isAdPlaying reads it.
     */
    private boolean paused;
    /**
     * Set by release so that a progress runnable already queued or running stops rescheduling
     * itself.
     */
    private boolean released;
    private QoEManager qoEManager;


    /**
     * Only reached through Builder.build, so timeouts arrive as -1 when unset. The worker thread
     * is started here, so posting messages needs no extra setup. The player must still be attached
     * before session initialization.
     */
    private MediaServerAds(Context context, String sessionInitializationUri, HashMap<String, String>
            requestParameters, long timeoutMs, long trackingTimeoutMs, OnAdEventListener
                                   adEventListener, OnAdErrorListener adErrorListener, OnAdTrackingListener
                                   adTrackingListener, boolean beaconTransmissionEnabled, PALSettings palSettings, HashMap<String, String> beaconRequestHeaders) {
        this.context = context;
        this.sessionInitializationUri = sessionInitializationUri;
        this.requestParameters = requestParameters;
        this.timeoutMs = timeoutMs;
        this.adEventListener = adEventListener;
        this.adErrorListener = adErrorListener;
        this.adTrackingListener = adTrackingListener;
        this.playerListener = new MediaServerAdsPlayerListener();
        this.handlerThread = new HandlerThread("MediaServerAdsRequestHandler");
        // start() must come before getLooper(), because getLooper only waits for the looper of a
        // started thread; the handler needs that looper to exist.
        this.handlerThread.start();
        this.eventHandler = new EventHandler(this, this.handlerThread.getLooper());
        this.progressRunnable = new ProgressRunnable(this);
        this.adEvents = new ArrayList<MediaTailorAdEvent>();
        this.trackingTimeoutMs = trackingTimeoutMs;
        this.palSettings = palSettings;
        this.beaconTransmissionEnabled = beaconTransmissionEnabled;
        this.beaconRequestHeaders = beaconRequestHeaders;
        if (palSettings != null) {
            // A NonceLoader exists only when PAL settings were supplied, and its presence is what
            // makes message 0 load a nonce before initializing the session.
            this.nonceLoader = new NonceLoader(this.context, ConsentSettings.builder().build());
        }
    }

    /**
     * Requests the tracking JSON with no headers or body and hands a non-empty success body to
     * parseAdAvails. Every failure becomes an onAdError call instead of an exception, so the
     * caller (the timeline listener) never sees it.
     */
    private void fetchAdTracking() {
        if (this.trackingUrl == null || this.trackingUrl.isEmpty()) {
            MediaLog.w("MediaServerAds", "tracking uri is null or empty.");
            return;
        }
        // Writing the default back into the field means later fetches skip this check; for
        // example, an unset builder value of -1 becomes 2000 ms for every later request.
        if (this.trackingTimeoutMs == -1L) {
            this.trackingTimeoutMs = DEFAULT_TRACKING_TIMEOUT_MS;
        }

        // アドトラッキング情報取得リクエストを送信
        try {
            // The long timeout is narrowed to int for HttpUtil.
            final HttpUtil.Response response = HttpUtil.request(this.trackingUrl, null, null, (int) this.trackingTimeoutMs);
            if (response.isSuccessful()) {
                // リクエスト成功
                final String jsonString = new String(response.body());
                if (jsonString.isEmpty()) {
                    // JSONが空の時はイベント発行処理を行わない（エラー）
                    this.reportError(UNKNOWN_AD_TRACKING_RESPONSE, "Response from ad tracking server was empty.", null);
                } else {
                    // JSONが取得できた場合、解析してイベント発行処理を行う
                    parseAdAvails(jsonString);
                }
            } else {
                // エラーが発生したケース
                this.reportError(UNKNOWN_AD_TRACKING_RESPONSE, "Failed to connect to ad tracking server. responseCode: " + response.statusCode(), null);
            }
        } catch (IOException e) {
            // サーバへの接続でエラー発生
            this.reportError(FAILED_TO_REQUEST_AD_TRACKING, "An error occurred while connecting to the ad tracking server.", e);
        } catch (JSONException e) {
            // JSONパースエラー
            this.reportError(UNKNOWN_AD_TRACKING_RESPONSE, "An error occurred while parsing the ad tracking response.", e);
        } catch (IndexOutOfBoundsException e) {
            // パースしたデータを期待どおりに利用できなかった
            this.reportError(UNKNOWN_AD_TRACKING_RESPONSE, "An error occurred while parsing the ad tracking response.", e);
        } catch (Exception e) {
            // 予期せぬエラー
            this.reportError(UNKNOWN_ERROR, "An unknown error occurred while accessing the ad tracking server.", e);
        }
    }

    /**
     * Returns the manifest URI, or null after any failure, which it reports itself. It also sets
     * trackingUrl and emits SESSION_INITIALIZED on success. With parameters {a=1} and a nonce N,
     * the body is {"adsParams": {"a":"1","paln":"N"}}; with neither, it is {"adsParams": {}}.
     */
    private String initializeSession() {
        StringBuilder json = new StringBuilder("{\"adsParams\": {");
        if (this.requestParameters != null) {
            boolean first = true;
            for (Map.Entry<String, String> entry : this.requestParameters.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    json.append(",");
                }
                // Keys and values are quoted and escaped by JSONObject.quote; a null key or value
                // becomes the text "null" through String.valueOf before quoting.
                json.append(JSONObject.quote(String.valueOf(entry.getKey())) + ":" + JSONObject.quote(String.valueOf(entry.getValue())));
            }
        }
        if (this.nonceManager != null) {
            // The buffer still ends with "{" exactly when no request parameter was written, so the
            // comma is added only after at least one pair.
            if (!json.toString().endsWith("{")) {
                json.append(",");
            }
            json.append("\"paln\":\"" + nonceManager.getNonce() + "\"");
        }
        json.append("}}");

        // The URI is checked only after the body is built, and a null or empty URI is reported as
        // 1005 with no request sent.
        if (this.sessionInitializationUri == null || this.sessionInitializationUri.isEmpty()) {
            this.reportError(FAILED_TO_REQUEST_SESSION_INITIALIZATION, "The session initialization uri is null or empty.", null);
            return null;
        }
        if (this.timeoutMs == -1L) {
            this.timeoutMs = DEFAULT_SESSION_INITIALIZATION_TIMEOUT_MS;
        }

        String manifestUri = null;
        try {
            // The JSON text travels as the request body in platform-default bytes, and the timeout
            // is narrowed to int.
            final HttpUtil.Response response = HttpUtil.request(this.sessionInitializationUri, null, json.toString().getBytes(), (int) this.timeoutMs);
            if (response.isSuccessful()) {
                // リクエスト成功
                final String jsonString = new String(response.body());
                if (jsonString.isEmpty()) {
                    // JSONが空の時はイベント発行処理を行わない（エラー）
                    this.reportError(UNKNOWN_SESSION_INITIALIZATION_RESPONSE, "Response from session initialization server was empty.", null);
                    return null;
                }
                // セッション初期化 URI の "/v1/session/" より前の部分を取り出し、レスポンスのパスと連結する
                int sesIdx = this.sessionInitializationUri.indexOf("/v1/session/");
                // When the URI lacks "/v1/session/", indexOf gives -1 and substring throws, which
                // the IndexOutOfBoundsException catch reports as 1010.
                String leftManifestUrlPart = this.sessionInitializationUri.substring(0, sesIdx);
                JSONObject jObj = new JSONObject(jsonString);
                // getString throws JSONException when the key is absent, which is reported as
                // 1010; an explicit empty string is caught by the check below instead.
                String ponyfixPart = jObj.getString("manifestUrl");
                if (ponyfixPart.isEmpty()) {
                    // manifest URLが取得できない
                    this.reportError(UNKNOWN_SESSION_INITIALIZATION_RESPONSE, "Failed to get manifest url.", null);
                    return null;
                }
                // Both returned paths are joined to the same prefix: for a URI whose text before
                // "/v1/session/" is P and a manifestUrl of "/m.m3u8", the manifest URI is P +
                // "/m.m3u8".
                manifestUri = leftManifestUrlPart + ponyfixPart;
                String trackPart = jObj.getString("trackingUrl");
                if (trackPart.isEmpty()) {
                    // tracking URLが取得できない
                    this.reportError(UNKNOWN_SESSION_INITIALIZATION_RESPONSE, "Failed to get tracking url.", null);
                    return null;
                }
                // trackingUrl is set only after the manifest URL was accepted, so a failure on
                // either path leaves tracking disabled.
                this.trackingUrl = leftManifestUrlPart + trackPart;
                // Dispatched on the worker thread before the manifest URI is returned, so
                // listeners hear of the session before playback is prepared.
                dispatchAdEvent(Event.SESSION_INITIALIZED);
            } else {
                // エラーが発生したケース
                this.reportError(FAILED_TO_REQUEST_SESSION_INITIALIZATION, "Failed to connect to session initialization server. responseCode: " + response.statusCode(), null);
            }
        } catch (IOException e) {
            // サーバへの接続でエラー発生
            this.reportError(FAILED_TO_REQUEST_SESSION_INITIALIZATION, "An error occurred while connecting to the session initialization server.", e);
        } catch (JSONException e) {
            // JSONパースエラー
            this.reportError(UNKNOWN_SESSION_INITIALIZATION_RESPONSE, "Failed to parse response from session initialization server.", e);
        } catch (IndexOutOfBoundsException e) {
            // URI に "/v1/session/" が含まれない
            this.reportError(UNKNOWN_SESSION_INITIALIZATION_RESPONSE, "Failed to parse response from session initialization server.", e);
        } catch (Exception e) {
            // 予期せぬエラー
            this.reportError(UNKNOWN_ERROR, "An unknown error occurred while accessing the session initialization server.", e);
        }
        // Still null when the status was unsuccessful or an exception was caught.
        return manifestUri;
    }

    /**
     * Static and holding only weak references, so a runnable still queued on the handler does not
     * keep the ads object or the ad alive. setMediaTailorAdEvent must be called before the first
     * post, because run reads that reference unconditionally.
     */
    private static class ProgressRunnable implements Runnable {
        private WeakReference<MediaServerAds> mMediaServerAds;
        private WeakReference<MediaTailorAdEvent> mMediaTailorAdEvent;

        ProgressRunnable(MediaServerAds mediaServerAds) {
            this.mMediaServerAds = new WeakReference<MediaServerAds>(mediaServerAds);
        }

        @Override
        public void run() {
            final MediaServerAds mediaServerAds = this.mMediaServerAds.get();
            final MediaTailorAdEvent mediaTailorAdEvent = this.mMediaTailorAdEvent.get();
            // Polling continues only while updateProgress asks for it; once the object is released
            // or either referent has been collected, the chain ends after one warning.
            if (mediaServerAds != null && mediaTailorAdEvent != null && !mediaServerAds.released) {
                if (mediaServerAds.updateProgress(mediaTailorAdEvent)) {
                    mediaServerAds.scheduleProgressUpdate();
                }
            } else {
                MediaLog.w("MediaServerAds", "MediaServerAds was released or nothing adEvent.");
            }
        }

        void setMediaTailorAdEvent(MediaTailorAdEvent mediaTailorAdEvent) {
            this.mMediaTailorAdEvent = new WeakReference<MediaTailorAdEvent>(mediaTailorAdEvent);
        }
    }

    /**
     * Runs on the worker thread's looper and also receives the PAL nonce callbacks.
     * mLoadedNonceManager turns message 0 into a two-pass flow: the first pass loads a nonce, and
     * the re-posted pass initializes the session.
     */
    private class EventHandler extends Handler implements OnSuccessListener<NonceManager>, OnFailureListener {
        private final MediaServerAds mMediaServerAds;
        private IbisPlayer mIbisPlayer;
        private boolean mLoadedNonceManager;
        /**
         * Seconds value taken at the start of the pass that actually sends the session request.
         */
        private int mSessionInitializationTimestamp;

        public EventHandler(MediaServerAds mediaServerAds, Looper looper) {
            super(looper);
            this.mMediaServerAds = mediaServerAds;
        }

        @Override
        public void handleMessage(Message msg) {
            // what == 0 starts session initialization and what == 1 is an OM event whose arg1
            // selects the type; any other value is only logged.
            switch (msg.what) {
                case 1:            // OMEvent
                    int omEventType;
                    // arg1 0 maps to PAUSE and arg1 1 maps to RESUME; any other value is reported
                    // as INVALID_ARGUMENTS and no event is handled.
                    switch (msg.arg1) {
                        case 0:
                            omEventType = OMEvent.Type.PAUSE;
                            break;
                        case 1:
                            omEventType = OMEvent.Type.RESUME;
                            break;
                        default:
                            reportError(INVALID_ARGUMENTS, "Unknown OMEvent type. " + msg.arg1, null);
                            return;
                    }
                    // Pause and resume are forwarded only inside an ad period, so they never
                    // produce PAUSED or RESUMED events during content.
                    if (this.mMediaServerAds != null && isAdActive()) {
                        this.mMediaServerAds.handleOmEvent(new OMEvent(omEventType));
                    }
                    break;
                case 0:            // session initialization
                    try {
                        // Session initialization runs directly when PAL is not configured or when
                        // nonce loading has already ended, either successfully or not; otherwise
                        // the nonce is loaded first and the callbacks post message 0 again.
                        if (MediaServerAds.this.palSettings == null || MediaServerAds.this.nonceLoader == null || this.mLoadedNonceManager) {
                            this.mSessionInitializationTimestamp = (int) (QoEManager.QoEUtils.now() / 1000);
                            if (this.mMediaServerAds != null && this.mIbisPlayer != null) {
                                // The QoEManager is fetched before the session request so that
                                // errors reported during initialization are also recorded there.
                                MediaServerAds.this.qoEManager = mIbisPlayer.getOrCreateQoEManager();
                                MediaServerAds mediaServerAds = this.mMediaServerAds;
                                String manifestUri = mediaServerAds.initializeSession();
                                // Playback is prepared and started only when updateSourceUri
                                // accepts the returned URI, which is null after any initialization
                                // failure.
                                if (this.mIbisPlayer.updateSourceUri(manifestUri)) {
                                    this.mIbisPlayer.prepare(-1L, true);
                                    this.mIbisPlayer.start2();
                                }
                            } else {
                                reportError(UNKNOWN_ERROR, "MediaServerAds or Player is null.", null);
                            }
                        } else {
                            NonceRequest nonceRequest = this.generateNonceRequest();
                            // The task listeners only set state and re-post message 0, so the
                            // actual session request still runs on this handler's thread.
                            MediaServerAds.this.nonceLoader.loadNonceManager(nonceRequest).addOnSuccessListener(this::onSuccess).addOnFailureListener(this::onFailure);
                        }
                    } catch (Exception e) {
                        // Failures here are logged only and never reach the error listener.
                        MediaLog.e("MediaServerAds", "An error occurred during session initialization processing.", e);
                    }
                    break;
                default:
                    MediaLog.w("MediaServerAds", "Unknown message type. " + msg.what);
                    break;
            }
        }

        /**
         * Copies only the PAL settings that were set, leaving every null setting at the
         * NonceRequest builder's own default.
         */
        private NonceRequest generateNonceRequest() {
            NonceRequest.Builder builder = NonceRequest.builder();
            if (MediaServerAds.this.palSettings.mContinuousPlayback != null) {
                builder.continuousPlayback(MediaServerAds.this.palSettings.mContinuousPlayback);
            }
            if (MediaServerAds.this.palSettings.mDescriptionUrl != null) {
                builder.descriptionURL(MediaServerAds.this.palSettings.mDescriptionUrl);
            }
            if (MediaServerAds.this.palSettings.mIconsSupported != null) {
                builder.iconsSupported(MediaServerAds.this.palSettings.mIconsSupported);
            }
            if (MediaServerAds.this.palSettings.mNonceLengthLimit != null) {
                builder.nonceLengthLimit(MediaServerAds.this.palSettings.mNonceLengthLimit);
            }
            if (MediaServerAds.this.palSettings.mPlayerType != null) {
                builder.playerType(MediaServerAds.this.palSettings.mPlayerType);
            }
            if (MediaServerAds.this.palSettings.mPlayerVersion != null) {
                builder.playerVersion(MediaServerAds.this.palSettings.mPlayerVersion);
            }
            if (MediaServerAds.this.palSettings.mPpid != null) {
                builder.ppid(MediaServerAds.this.palSettings.mPpid);
            }
            if (MediaServerAds.this.palSettings.mSessionId != null) {
                builder.sessionId(MediaServerAds.this.palSettings.mSessionId);
            }
            if (MediaServerAds.this.palSettings.mSupportedApiFrameworks != null) {
                builder.supportedApiFrameworks(MediaServerAds.this.palSettings.mSupportedApiFrameworks);
            }
            if (MediaServerAds.this.palSettings.mVideoPlayerHeight != null) {
                builder.videoPlayerHeight(MediaServerAds.this.palSettings.mVideoPlayerHeight);
            }
            if (MediaServerAds.this.palSettings.mVideoPlayerWidth != null) {
                builder.videoPlayerWidth(MediaServerAds.this.palSettings.mVideoPlayerWidth);
            }
            if (MediaServerAds.this.palSettings.mWillAdAutoPlay != null) {
                builder.willAdAutoPlay(MediaServerAds.this.palSettings.mWillAdAutoPlay);
            }
            if (MediaServerAds.this.palSettings.mWillAdPlayMuted != null) {
                builder.willAdPlayMuted(MediaServerAds.this.palSettings.mWillAdPlayMuted);
            }
            return builder.build();
        }

        /**
         * Called when the NonceLoader failed to load a NonceManager. <br>
         * Session initialization then proceeds without a nonce.
         * @param e the exception.
         */
        @Override
        public void onFailure(Exception e) {
            // Marked as loaded even on failure, so the re-posted message initializes the session
            // without a nonce instead of retrying the load.
            this.mLoadedNonceManager = true;
            try {
                if (e instanceof NonceLoaderException) {
                    // エラーメッセージの末尾から、3つの文字(数字)を取得
                    String report = e.getMessage();
                    if (report != null) {
                        // The last three characters of the message are read as the error code; for
                        // example, a message ending in "104" reports 104 (PAL_NONCE_TOO_LONG). A
                        // shorter or non-numeric ending throws and is reported as UNKNOWN_ERROR,
                        // and a null message reports nothing.
                        int errorCode = Integer.parseInt(report.substring(report.length() - 3));
                        reportError(errorCode, report, e);
                    }
                } else {
                    reportError(UNKNOWN_ERROR, "Failed to generate NonceManager.", e);
                }
            } catch (Exception ignore) {
                // ignore if encounter an error.
                reportError(UNKNOWN_ERROR, "Failed to generate NonceManager.", e);
            } finally {
                // In finally, so session initialization always continues after a nonce failure,
                // whatever happened while reporting it.
                MediaServerAds.this.eventHandler.obtainMessage(0, 0, 0, null).sendToTarget();
            }
        }

        /**
         * Called when the NonceLoader loaded a NonceManager successfully.
         * @param nonceManager The NonceManager instance.
         */
        @Override
        public void onSuccess(NonceManager nonceManager) {
            this.mLoadedNonceManager = true;
            MediaServerAds.this.nonceManager = nonceManager;
            // The nonce manager is stored before the message is posted, so initializeSession sees
            // it and adds "paln" to the request body.
            MediaServerAds.this.eventHandler.obtainMessage(0, 0, 0, null).sendToTarget();
        }

        public void setIbisPlayer(IbisPlayer ibisPlayer) {
            // Must be set before message 0 is handled; otherwise session initialization reports
            // "MediaServerAds or Player is null." and stops.
            this.mIbisPlayer = ibisPlayer;
        }
    }

    /**
     * {@link #sendBeacon} で利用する、広告イベントの種別を定義している列挙体です。
     */
    private enum BeaconEvent {
        /**
         * 広告の再生開始(0 秒)
         */
        START,
        /**
         * 広告の再生終了
         */
        COMPLETE,
        /**
         * 広告の再生位置: 25%
         */
        FIRSTQUARTILE,
        /**
         * 広告の再生位置: 50%
         */
        MIDPOINT,
        /**
         * 広告の再生位置: 75%
         */
        THIRDQUARTILE
    }

    /**
     * Internal pause or resume marker created from a message's arg1; its Type values 1 and 2
     * differ from the arg1 codes 0 and 1 that select them.
     */
    static class OMEvent {
        private final int mType;

        OMEvent(int type) {
            this.mType = type;
        }

        int getType() {
            return this.mType;
        }

        static class Type {
            static final int PAUSE = 1;
            static final int RESUME = 2;
        }
    }

    /**
     * 広告イベントの種別を定義している列挙体です。
     */
    public enum Event {
        /**
         * 広告の再生終了が発生したことを表します。
         */
        COMPLETED,
        /**
         * 広告の再生位置: 25% が発生したことを表します。
         */
        FIRST_QUARTILE,
        /**
         * Session Initialization が完了したことを表します。
         */
        SESSION_INITIALIZED,
        /**
         * 広告の再生位置: 50% が発生したことを表します。
         */
        MIDPOINT,
        /**
         * 広告の再生が中断したことを表します。
         */
        PAUSED,
        /**
         * 広告の再生が再開したことを表します。
         */
        RESUMED,
        /**
         * 広告の再生開始(0 秒)が発生したことを表します。
         */
        STARTED,
        /**
         * 広告の再生位置: 75% が発生したことを表します。
         */
        THIRD_QUARTILE,
    }

    /**
     * Called on the worker thread for SESSION_INITIALIZED, the progress events, PAUSED and
     * RESUMED, and from the player listener for COMPLETED.
     */
    public interface OnAdEventListener {
        /**
         * 広告イベントが発生した時に呼び出されます。
         * @param event 広告イベントの種別。
         */
        void onAdEvent(Event event);
    }

    public interface OnAdErrorListener {
        /**
         * エラーが発生した時に呼び出されます。
         * @param code エラーコード。
         * @param message エラーメッセージ。
         */
        void onAdError(int code, String message);
    }

    /**
     * Called once per avail in a tracking response, and only with ads not already known by adId
     * and start time.
     */
    public interface OnAdTrackingListener {
        /**
         * 広告トラッキング情報に新しい広告が追加された時に呼び出されます。<br>
         * 新しい広告がない場合はこのコールバックは呼び出されません。<br>
         * @param availId この広告トラッキング情報に対応する avail ID
         * @param adEvents 新しく追加された広告トラッキング情報
         */
        void onAdTracking(String availId, MediaTailorAdEvent[] adEvents);
    }

    /**
     * このクラスを作成するためのビルダーです。
     */
    public static class Builder {
        /**
         * The timeouts start at -1, meaning "use the default", and beacon transmission is on
         * unless disableBeaconTransmission is called.
         */
        private final Context mContext;
        private final String mSessionInitializationUri;
        private OnAdEventListener mOnAdEventListener;
        private OnAdErrorListener mOnAdErrorListener;
        private OnAdTrackingListener mOnAdTrackingListener;
        private HashMap<String, String> mBeaconTransmissionRequestHeaders;
        private HashMap<String, String> mRequestParameters;
        private long mTimeoutMs = -1L;
        private long mTrackingTimeoutMs = -1L;
        private boolean mEnableBeaconTransmission = true;
        private PALSettings mPALSettings;

        /**
         * @param context コンテキスト
         * @param sessionInitializationUri ストリームの Manifest を指定する URI を指定します。<br>
         * たとえば MediaTailor の場合、<code>https://abcdef.mediatailor.us-east-1.amazonaws.com/v1/session/0123456789abcdef0123456789abcdef0123456/xxxxxxxxxx/master.m3u8</code> という形式になります。
         */
        public Builder(Context context, String sessionInitializationUri) {
            this.mContext = context;
            this.mSessionInitializationUri = sessionInitializationUri;
        }

        /**
         * このクラスのインスタンスを実際に作成します。
         * @return インスタンス。
         */
        public MediaServerAds build() {
            // Building starts the worker thread at once, and a NonceLoader is created when PAL
            // settings were given.
            return new MediaServerAds(mContext, mSessionInitializationUri, mRequestParameters,
                    mTimeoutMs, mTrackingTimeoutMs, mOnAdEventListener, mOnAdErrorListener,
                    mOnAdTrackingListener, mEnableBeaconTransmission, mPALSettings, mBeaconTransmissionRequestHeaders);
        }

        /**
         * ビーコン送信を無効にします。<br>
         * @return インスタンス。
         */
        public Builder disableBeaconTransmission() {
            this.mEnableBeaconTransmission = false;
            return this;
        }

        /**
         * @param onAdErrorListener エラーコールバックをする {@link OnAdErrorListener} を設定します。
         * @return インスタンス。
         */
        public Builder setAdErrorListener(OnAdErrorListener onAdErrorListener) {
            this.mOnAdErrorListener = onAdErrorListener;
            return this;
        }

        /**
         * @param onAdEventListener 広告の再生イベントをコールバックする {@link OnAdEventListener} を設定します。
         * @return インスタンス。
         */
        public Builder setAdEventListener(OnAdEventListener onAdEventListener) {
            this.mOnAdEventListener = onAdEventListener;
            return this;
        }

        /**
         * @param onAdTrackingListener 広告イベントの更新をコールバックする {@link OnAdTrackingListener} を設定します。
         * @return インスタンス。
         */
        public Builder setAdTrackingListener(OnAdTrackingListener onAdTrackingListener) {
            this.mOnAdTrackingListener = onAdTrackingListener;
            return this;
        }

        /**
         * Set the headers of the beacon transmission request.
         * @param beaconTransmissionRequestHeaders Request headers.
         * @return instance.
         */
        public Builder setBeaconTransmissionRequestHeaders(HashMap<String, String> beaconTransmissionRequestHeaders) {
            this.mBeaconTransmissionRequestHeaders = beaconTransmissionRequestHeaders;
            return this;
        }

        /**
         * Set the PAL Session Initialization parameters.
         * If you want NonceManager to be generated, set the PALSettings otherwise omit the setter.
         * @param palSettings the parameters.
         * @return instance.
         */
        public Builder setPALSettings(PALSettings palSettings) {
            this.mPALSettings = palSettings;
            return this;
        }

        /**
         * @param requestParameters Session Initialization にリクエストするパラメータを設定します。
         * @return インスタンス。
         */
        public Builder setSessionInitializationRequestParameters(HashMap<String, String> requestParameters) {
            this.mRequestParameters = requestParameters;
            return this;
        }

        /**
         * @param timeoutMs Session Initialization でタイムアウトするまでの時間(ミリ秒)を設定します。
         * @return インスタンス。
         */
        public Builder setSessionInitializationTimeoutMs(int timeoutMs) {
            // The int is widened to long, so -1 passed here also means "use the default".
            this.mTimeoutMs = timeoutMs;
            return this;
        }

        /**
         * @param trackingTimeoutMs 広告トラッキング情報の更新でタイムアウトするまでの時間(ミリ秒)を設定します。
         * @return インスタンス。
         */
        public Builder setTrackingTimeoutMs(long trackingTimeoutMs) {
            this.mTrackingTimeoutMs = trackingTimeoutMs;
            return this;
        }

    }

    /**
     * PAL SDK の設定
     */
    public static class PALSettings {
        /**
         * Boxed types let null mean "not set", and generateNonceRequest skips every null field.
         */
        private String mDescriptionUrl;
        private Boolean mIconsSupported;
        private Integer mNonceLengthLimit;
        private String mPlayerType;
        private String mPlayerVersion;
        private String mPpid;
        private String mSessionId;
        private Set<Integer> mSupportedApiFrameworks;
        private Boolean mContinuousPlayback;
        private Integer mVideoPlayerHeight;
        private Integer mVideoPlayerWidth;
        private Boolean mWillAdAutoPlay;
        private Boolean mWillAdPlayMuted;

        public PALSettings() {
        }

        public void setContinuousPlayback(Boolean continuousPlayback) {
            this.mContinuousPlayback = continuousPlayback;
        }

        public void setDescriptionUrl(String descriptionUrl) {
            this.mDescriptionUrl = descriptionUrl;
        }

        public void setIconsSupported(Boolean iconsSupported) {
            this.mIconsSupported = iconsSupported;
        }

        public void setNonceLengthLimit(Integer nonceLengthLimit) {
            this.mNonceLengthLimit = nonceLengthLimit;
        }

        public void setPlayerType(String playerType) {
            this.mPlayerType = playerType;
        }

        public void setPlayerVersion(String playerVersion) {
            this.mPlayerVersion = playerVersion;
        }

        public void setPpid(String ppid) {
            this.mPpid = ppid;
        }

        public void setSessionId(String sessionId) {
            this.mSessionId = sessionId;
        }

        public void setSupportedApiFrameworks(Set<Integer> supportedApiFrameworks) {
            this.mSupportedApiFrameworks = supportedApiFrameworks;
        }

        public void setVideoPlayerHeight(Integer videoPlayerHeight) {
            this.mVideoPlayerHeight = videoPlayerHeight;
        }

        public void setVideoPlayerWidth(Integer videoPlayerWidth) {
            this.mVideoPlayerWidth = videoPlayerWidth;
        }

        public void setWillAdAutoPlay(Boolean willAdAutoPlay) {
            this.mWillAdAutoPlay = willAdAutoPlay;
        }

        public void setWillAdPlayMuted(Boolean willAdPlayMuted) {
            this.mWillAdPlayMuted = willAdPlayMuted;
        }
    }

    public static class IllegalContentUriException extends IllegalArgumentException {
        public IllegalContentUriException(String message) {
            super(message);
        }
    }

    /**
     * MediaTailor の広告トラッキング情報を表すクラスです。<br>
     * このクラスは {@link OnAdTrackingListener} のコールバックと共に送られてきます。
     */
    public static class MediaTailorAdEvent {
        /**
         * 広告の ID。
         */
        public final String adId;
        /**
         * 広告に関するパラメータ。
         */
        public final String adParameters;
        /**
         * 広告システム。
         */
        public final String adSystem;
        /**
         * 広告のタイトル。
         */
        public final String adTitle;
        /**
         * 広告のクリエイティブ ID。
         */
        public final String creativeId;
        /**
         * 広告の Extensions。
         */
        public final ArrayList<HashMap<String, String>> extensions;
        /**
         * VAST の広告 ID。
         */
        public final String vastAdId;
        /**
         * 広告の長さ（秒）です。
         */
        public final double duration;
        /**
         * 広告の開始時間（秒）です。
         */
        public final double startTime;


        /**
         * MediaTailor の広告のトラッキングイベントを表すクラスです。
         */
        public static class TrackingEvent {
            /**
             * Every URL here is requested by sendBeacon when the matching progress event fires.
             */
            public final ArrayList<String> beaconUrls;
            /**
             * Compared case-insensitively with BeaconEvent names, so "firstQuartile" matches
             * FIRSTQUARTILE.
             */
            public final String eventType;

            public TrackingEvent(ArrayList<String> beaconUrls, String eventType) {
                this.beaconUrls = beaconUrls;
                this.eventType = eventType;
            }
        }

        /**
         * Searched in order by sendBeacon, and only the first entry of a given type is used.
         */
        public final ArrayList<TrackingEvent> trackingEvents;

        /**
         * Created only by parseAdAvails, which checks the adId and duration before calling it.
         */
        MediaTailorAdEvent(String adId, String adParameters, String adSystem, String adTitle, String creativeId, ArrayList<HashMap<String, String>> extensions, String vastAdId, double duration, double startTime, ArrayList<TrackingEvent> trackingEvents) {
            this.adId = adId;
            this.adParameters = adParameters;
            this.adSystem = adSystem;
            this.adTitle = adTitle;
            this.creativeId = creativeId;
            this.extensions = extensions;
            this.vastAdId = vastAdId;
            this.duration = duration;
            this.startTime = startTime;
            this.trackingEvents = trackingEvents;
        }
    }

    /**
     * Runs on the caller's thread: it logs, notifies the error listener when one is set, and
     * records the code on the QoEManager once one has been obtained during session initialization.
     */
    private void reportError(int error, String report, Throwable th) {
        MediaLog.e("MediaServerAds", "AdError (" + error + "," + report + ")", th);
        if (this.adErrorListener != null) {
            MediaLog.logApiCall(String.format(Locale.US, "onAdError(%s, %s)", error, report));
            this.adErrorListener.onAdError(error, report);
        }
        if (this.qoEManager != null) {
            this.qoEManager.getData().setAdError(error);
        }
    }

    /**
     * Runs synchronously on the calling thread, so a slow listener delays the progress poll or the
     * session flow that called it.
     */
    private void dispatchAdEvent(Event event) {
        MediaLog.i("MediaServerAds", "AdEvent (" + event + ")");
        if (this.adEventListener != null) {
            MediaLog.logApiCall(String.format(Locale.US, "onAdEvent(%s)", event));
            this.adEventListener.onAdEvent(event);
        }
    }

    /**
     * Sends every URL of the first tracking event whose upper-cased eventType equals the
     * BeaconEvent name; with no match the list stays empty and nothing is sent. Requests run one
     * after another on the caller's thread, and each failure is reported separately without
     * stopping the rest.
     */
    private void sendBeacon(MediaTailorAdEvent adEvent, BeaconEvent beaconEvent) {
        if (!this.beaconTransmissionEnabled) {
            MediaLog.w("MediaServerAds", "Don't send beacons.");
            return;
        }

        ArrayList<String> beaconUrls = new ArrayList<String>();
        for (int i = 0; adEvent.trackingEvents.size() > i; i++) {
            final MediaTailorAdEvent.TrackingEvent trackingEvent = adEvent.trackingEvents.get(i);
            // Locale.ROOT keeps the upper-casing independent of the device locale, so event names
            // match the same way on every device.
            if (beaconEvent.toString().equals(trackingEvent.eventType.toUpperCase(Locale.ROOT))) {
                beaconUrls = trackingEvent.beaconUrls;
                break;
            }
        }

        for (String beaconUrl : beaconUrls) {
            try {
                MediaLog.d("MediaServerAds", "Try beacon transmission. BeaconEvent: " + beaconEvent + ", uri: " + beaconUrl);
                // The timeout of -1 and the optional builder headers are passed unchanged to
                // HttpUtil.
                final HttpUtil.Response response = HttpUtil.request(beaconUrl, this.beaconRequestHeaders, null, -1);
                if (response.isSuccessful()) {
                    // リクエスト成功
                    MediaLog.i("MediaServerAds", "Beacon transmission successful. BeaconEvent: " + beaconEvent);
                } else {
                    this.reportError(FAILED_TO_REQUEST_BEACON, "Failed to send beacon. responseCode: " + response.statusCode(), null);
                }
            } catch (IOException e) {
                // サーバへの接続でエラー発生
                this.reportError(FAILED_TO_REQUEST_BEACON, "An error occurred while sending beacon.", e);
            } catch (Exception e) {
                // 予期せぬエラー
                this.reportError(UNKNOWN_ERROR, "An unknown error occurred while accessing the ad tracking server.", e);
            }
        }
    }

    /**
     * Walks avails, then ads, then their extensions and tracking events, building one
     * MediaTailorAdEvent per valid ad. For each avail, ads not yet known are added to adEvents and
     * given to the tracking listener. At the end adEvents becomes exactly the valid ads of this
     * response, so ads missing from it are forgotten.
     */
    private void parseAdAvails(String jsonString) throws JSONException {
        final JSONObject in = new JSONObject(jsonString);
        final JSONArray availsArray = in.getJSONArray("avails");
        final ArrayList<MediaTailorAdEvent> adEvents = new ArrayList<>();

        for (int i = 0; i < availsArray.length(); i++) {
            final ArrayList<MediaTailorAdEvent> newAdEvents = new ArrayList<>();
            final JSONObject availObject = availsArray.getJSONObject(i);
            final JSONArray adsArray = availObject.getJSONArray("ads");
            final String availdId = availObject.getString("availId");

            for (int j = 0; j < adsArray.length(); j++) {
                final JSONObject adsObject = adsArray.getJSONObject(j);
                final String adId = adsObject.getString("adId");
                // Every key is read with getString, so a missing key throws JSONException out of
                // this method and skips the final replacement of adEvents; ads added for earlier
                // avails stay added.
                final String adParameters = adsObject.getString("adParameters");
                final String adSystem = adsObject.getString("adSystem");
                final String adTitle = adsObject.getString("adTitle");
                final String creativeId = adsObject.getString("creativeId");
                final String vastAdId = adsObject.getString("vastAdId");
                // A value that is not numeric makes parseDouble throw NumberFormatException, which
                // fetchAdTracking reports as UNKNOWN_ERROR.
                final double duration = Double.parseDouble(adsObject.getString("durationInSeconds"));
                final double startTime = Double.parseDouble(adsObject.getString("startTimeInSeconds"));

                final JSONArray extensionsArray = adsObject.getJSONArray("extensions");
                final ArrayList<HashMap<String, String>> extensions = new ArrayList<>();
                for (int k = 0; k < extensionsArray.length(); k++) {
                    final JSONObject extensionObject = extensionsArray.getJSONObject(k);
                    final HashMap<String, String> entries = new HashMap<>();
                    Iterator<?> extensionIterator = extensionObject.keys();
                    while (extensionIterator.hasNext()) {
                        // JSONObject.keys() returns an untyped iterator here, so each key is cast
                        // to String.
                        String key = (String) extensionIterator.next();
                        entries.put(key, extensionObject.getString(key));
                    }
                    extensions.add(entries);
                }

                final JSONArray trackingEventsArray = adsObject.getJSONArray("trackingEvents");
                final ArrayList<MediaTailorAdEvent.TrackingEvent> trackingEvents = new ArrayList<>();
                for (int l = 0; l < trackingEventsArray.length(); l++) {
                    final JSONObject trackingEventsObject = trackingEventsArray.getJSONObject(l);
                    final JSONArray beaconUrlsArray = trackingEventsObject.getJSONArray("beaconUrls");
                    final ArrayList<String> beaconUrls = new ArrayList<>();
                    for (int m = 0; m < beaconUrlsArray.length(); m++) {
                        beaconUrls.add(beaconUrlsArray.getString(m));
                    }
                    final String eventType = trackingEventsObject.getString("eventType");
                    trackingEvents.add(new MediaTailorAdEvent.TrackingEvent(beaconUrls, eventType));
                }

                // An invalid ad is reported and skipped while the rest of the response is still
                // parsed; a duration of exactly 0.0 is accepted.
                if (adId.isEmpty() || duration < 0.0) {
                    // 必須要素が存在しない場合はエラー
                    this.reportError(UNKNOWN_AD_TRACKING_RESPONSE, "Ad tracking response is missing required attributes", null);
                } else {
                    MediaTailorAdEvent adEvent = new MediaTailorAdEvent(adId, adParameters, adSystem, adTitle, creativeId, extensions, vastAdId, duration, startTime, trackingEvents);
                    newAdEvents.add(adEvent);
                    adEvents.add(adEvent);
                }
            }

            boolean isAdded;
            final ArrayList<MediaTailorAdEvent> addedAdEvents = new ArrayList<>();

            // With nothing known, as after release or before the first response, the whole avail
            // counts as new without pairwise comparison.
            if (this.adEvents.isEmpty() && !newAdEvents.isEmpty()) {
                this.adEvents.addAll(newAdEvents);
                addedAdEvents.addAll(newAdEvents);
            } else {
                for (MediaTailorAdEvent newAdEvent : newAdEvents) {
                    isAdded = true;
                    for (MediaTailorAdEvent adEvent : this.adEvents) {
                        // An ad counts as already known only when both its adId and its exact
                        // startTime match an entry in adEvents.
                        if (adEvent.adId.equals(newAdEvent.adId) && adEvent.startTime == newAdEvent.startTime) {
                            isAdded = false;
                            break;
                        }
                    }
                    if (isAdded) {
                        this.adEvents.add(newAdEvent);
                        addedAdEvents.add(newAdEvent);
                    }
                }
            }

            // The listener hears about an avail only when something new was added; for example, a
            // second identical response produces no calls.
            if (this.adTrackingListener != null && !addedAdEvents.isEmpty()) {
                MediaLog.i("MediaServerAds", "AdTracking (" + availdId + ", " + addedAdEvents + ")");
                this.adTrackingListener.onAdTracking(availdId, addedAdEvents.toArray(new MediaTailorAdEvent[addedAdEvents.size()]));
            }
        }
        // Copying into a new list means that later additions on the next fetch never change the
        // local list used here.
        this.adEvents = new ArrayList<>(adEvents);
    }

    /**
     * Sets paused before dispatching, so a listener that calls isAdPlaying already sees the new
     * state.
     */
    void handleOmEvent(OMEvent omEvent) {
        switch (omEvent.getType()) {
            case OMEvent.Type.PAUSE:
                this.paused = true;
                dispatchAdEvent(Event.PAUSED);
                break;
            case OMEvent.Type.RESUME:
                this.paused = false;
                dispatchAdEvent(Event.RESUMED);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the latest non-empty timeline so that period uids from position discontinuities can be
     * turned into periods.
     */
    private class MediaServerAdsPlayerListener implements Player.Listener {
        private Timeline timeline;

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // Empty timelines are ignored, keeping the previous timeline and skipping the tracking
            // fetch.
            if (timeline == null || timeline.isEmpty()) {
                return;
            }
            this.timeline = timeline;

            // Each accepted timeline change fetches tracking synchronously on the thread that
            // delivered the callback.
            MediaServerAds.this.fetchAdTracking();
        }

        /** A discontinuity into another period of the latest timeline changes the playing period. */
        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // Only a move to a different period counts; a seek within the same period, or a new
            // position without a period uid, is ignored.
            if (this.timeline != null && newPosition.periodUid != null && !newPosition.periodUid.equals(oldPosition.periodUid)) {
                onPlayingPeriodChanged(this.timeline.getPeriodByUid(newPosition.periodUid, new Timeline.Period()));
            }
        }

        /**
         * Ends the current ad first, with the COMPLETED event, the complete beacon and the QoE
         * record, and only then looks for an ad whose adId equals the new period's id.
         */
        private void onPlayingPeriodChanged(Timeline.Period period) {
            if (period == null) {
                return;
            }

            if (MediaServerAds.this.currentAdEvent != null) {
                // 広告の再生終了時のイベント通知
                dispatchAdEvent(Event.COMPLETED);
                sendBeacon(MediaServerAds.this.currentAdEvent, BeaconEvent.COMPLETE);
                MediaServerAds.this.lastEvent = Event.COMPLETED;
                if (MediaServerAds.this.qoEManager != null) {
                    // This must run before currentAdEvent and adActive are cleared, because
                    // getDuration returns -1 afterwards; a 30 s ad records 30000.
                    MediaServerAds.this.qoEManager.getData().recordAdComplete(MediaServerAds.this.currentAdEvent.adId, (int) getDuration());
                }
                MediaServerAds.this.currentAdEvent = null;
                MediaServerAds.this.adActive = false;
            }

            for (MediaTailorAdEvent adEvent : MediaServerAds.this.adEvents) {
                // An ad period is recognised when the string form of period.id equals an adId from
                // the latest tracking response. A period not found there leaves adActive false.
                if (period.id != null && period.id.toString().equals(adEvent.adId)) {
                    MediaServerAds.this.adActive = true;
                    MediaServerAds.this.currentAdEvent = adEvent;
                    break;
                }
            }

            // lastEvent is reset so that STARTED is the first event for the new ad, and the
            // runnable is pointed at this ad before the 100 ms poll is scheduled.
            if (MediaServerAds.this.adActive && MediaServerAds.this.currentAdEvent != null) {
                MediaServerAds.this.progressRunnable.setMediaTailorAdEvent(MediaServerAds.this.currentAdEvent);
                MediaServerAds.this.lastEvent = null;
                scheduleProgressUpdate();
            }
        }
    }

    /**
     * Returns true to keep polling and false to stop. Each call emits at most one event and moves
     * lastEvent along STARTED, FIRST_QUARTILE, MIDPOINT and THIRD_QUARTILE. Returning false after
     * THIRD_QUARTILE ends the poll, and COMPLETED instead comes from the next period change.
     */
    private boolean updateProgress(MediaTailorAdEvent adEvent) {
        // getPosition() / 1000L is long division, so the position is cut to whole seconds
        // before dividing by the double duration. For a 20 s ad at 7,900 ms this gives 7 / 20.0 =
        // 0.35.
        double progressPercentage = this.ibisPlayer.getPosition() / 1000L / adEvent.duration;
        // Positions under 1000 ms truncate to 0 seconds, so a 20 s ad at 999 ms gives 0.0 and
        // waits for the next poll.
        if (progressPercentage < MAX_ERROR) {
            // 再生位置がまだ 0 の場合は何も通知しない
            return true;
        } else if (this.lastEvent == Event.COMPLETED) {
            // Polling stops when the ad was already marked completed.
            return false;
        } else if (this.lastEvent == Event.MIDPOINT && progressPercentage - 0.75 > MAX_ERROR) {
            // 広告の再生位置: 75 % 時点のイベント通知
            dispatchAdEvent(Event.THIRD_QUARTILE);
            sendBeacon(adEvent, BeaconEvent.THIRDQUARTILE);
            this.lastEvent = Event.THIRD_QUARTILE;
            return false;
        } else if (this.lastEvent == Event.FIRST_QUARTILE && progressPercentage - 0.5 > MAX_ERROR) {
            // 広告の再生位置: 50 % 時点のイベント通知
            dispatchAdEvent(Event.MIDPOINT);
            sendBeacon(adEvent, BeaconEvent.MIDPOINT);
            this.lastEvent = Event.MIDPOINT;
            return true;
        } else if (this.lastEvent == Event.STARTED && progressPercentage - 0.25 > MAX_ERROR) {
            // 広告の再生位置: 25 % 時点のイベント通知
            dispatchAdEvent(Event.FIRST_QUARTILE);
            sendBeacon(adEvent, BeaconEvent.FIRSTQUARTILE);
            this.lastEvent = Event.FIRST_QUARTILE;
            return true;
        } else if (this.lastEvent == null && progressPercentage >= MAX_ERROR) {
            // 広告の再生開始 (0秒) 時点のイベント通知
            dispatchAdEvent(Event.STARTED);
            sendBeacon(adEvent, BeaconEvent.START);
            // A poll that starts late skips the missed quartiles: entering a 20 s ad at 12 s gives
            // 0.6, so STARTED is sent and lastEvent becomes MIDPOINT, leaving only THIRD_QUARTILE
            // to come.
            if (progressPercentage - 0.75 > MAX_ERROR) {
                this.lastEvent = Event.THIRD_QUARTILE;
            } else if (progressPercentage - 0.5 > MAX_ERROR) {
                this.lastEvent = Event.MIDPOINT;
            } else if (progressPercentage - 0.25 > MAX_ERROR) {
                this.lastEvent = Event.FIRST_QUARTILE;
            } else {
                this.lastEvent = Event.STARTED;
            }
            if (this.qoEManager != null) {
                // getDuration converts the ad's seconds to milliseconds; for example, 15.5 s is
                // recorded as 15500.
                this.qoEManager.getData().recordAdStart(adEvent.adId, (int) getDuration());
            }
            return true;
        } else {
            // Reached when no threshold has been crossed yet. It also covers a lastEvent of
            // THIRD_QUARTILE set by the start branch, which keeps polling without further events
            // until the period changes.
            return true;
        }
    }

    /**
     * Removing the runnable before posting keeps at most one poll pending, even when a period
     * change and a running poll both schedule it.
     */
    private void scheduleProgressUpdate() {
        if (this.eventHandler != null) {
            this.eventHandler.removeCallbacks(this.progressRunnable);
            this.eventHandler.postDelayed(this.progressRunnable, 100);
        }
    }

    Context getContext() {
        return this.context;
    }

    /**
     * Must be called before message 0 is handled, because session initialization reads the player
     * from the handler; it also registers the listener that drives tracking fetches and ad
     * periods.
     */
    void attachPlayer(IbisPlayer ibisPlayer) {
        this.ibisPlayer = ibisPlayer;
        this.eventHandler.setIbisPlayer(ibisPlayer);
        ibisPlayer.setPlayerListener(this.playerListener);
    }

    /**
     * リクエスト処理用のワーカースレッドで動作するハンドラを返します。
     *
     * @return ハンドラ。
     */
    Handler getEventHandler() {
        // Callers post what == 0 to start session initialization and what == 1 with arg1 0 or 1
        // for pause or resume.
        return this.eventHandler;
    }

    /**
     * このクラスが使用した全てのリソースを解放します。<br>
     * このメソッドを呼び出した後は、このクラスのインスタンスは利用できません。
     */
    void release() {
        // Quitting the looper discards pending messages, including a queued progress poll; the
        // released flag stops a poll that is already running.
        if (this.handlerThread != null) {
            this.handlerThread.quit();
        }
        this.handlerThread = null;
        this.currentAdEvent = null;
        this.sessionInitializationUri = null;
        this.requestParameters = null;
        this.beaconRequestHeaders = null;
        this.timeoutMs = 0L;
        this.trackingTimeoutMs = 0L;
        this.adEventListener = null;
        this.adErrorListener = null;
        this.adTrackingListener = null;
        this.ibisPlayer = null;
        this.trackingUrl = null;
        this.adEvents = null;
        this.context = null;
        this.nonceManager = null;
        this.nonceLoader = null;
        this.palSettings = null;
        this.adActive = false;
        this.paused = false;
        this.released = true;
    }

    /**
     * 広告の再生中、プレイヤーの現在の再生位置を返します。<br>
     * 再生中の広告がない場合は負の値を返します。
     *
     * @return 再生位置。広告がないときは負の値を返します。
     */
    public double getCurrentTime() {
        // Returns the player's raw position only while an ad period is active, and -1 otherwise.
        return (this.adActive && this.ibisPlayer != null) ? this.ibisPlayer.getPosition() : -1;
    }

    /**
     * 広告の合計の長さ（ミリ秒）を返します。<br>
     * 再生中の広告がない場合は負の値を返します。<br>
     *
     * @return 広告の合計の長さ（ミリ秒）。負の値を返すことがあります
     */
    public double getDuration() {
        // Converts the ad's duration from seconds to milliseconds; for example, 15.5 gives
        // 15500.0, and the result is -1 outside an ad.
        return (this.adActive && this.currentAdEvent != null) ? this.currentAdEvent.duration * 1000 : -1;
    }

    /**
     * 現在広告が再生されているかを返します。<br>
     * 広告が有効で一時停止していない場合に true を返します。<br>
     *
     * @return 広告の再生状態を表すブール値。
     */
    public boolean isAdPlaying() {
        // True only inside an ad period that has not been paused by an OM event.
        return this.adActive && !this.paused;
    }

    /**
     * 現在広告区間にいるかを返します。
     *
     * @return 広告区間にいるかを表すブール値。
     */
    public boolean isAdActive() {
        return this.adActive;
    }
}
