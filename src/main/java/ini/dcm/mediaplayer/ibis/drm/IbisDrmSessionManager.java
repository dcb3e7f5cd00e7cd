/*
 * Implements ExoPlayer's DrmSessionManager on top of IbisDrmSession. getCryptoType picks a scheme
 * UUID for a format and creates the shared mediaDrm; acquireSession then finds or creates sessions
 * on it. Sessions report reference-count changes to SessionEventListener, which runs keep-alive
 * timers on the playback handler and drops dead sessions from the lists. SessionTracker queues
 * provisioning so only one request runs at a time, and MediaDrm events reach the matching session
 * through MessageHandler. setPlayer and getCryptoType must run before a protected session is
 * created, since createSession asserts both the looper and mediaDrm.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.content.Context;
import android.media.ResourceBusyException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.decoder.CryptoConfig;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ErrorStateDrmSession;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkCryptoConfig;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import ini.dcm.mediaplayer.AppSettings;
import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.ibis.PluginDrmCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;


/**
 * The manager keeps one lazily created mediaDrm and a pool of sessions. A format with no init data
 * gets the keyless session. With sharing on, a session is picked by its scheme data; with sharing
 * off, the first open session is reused. prepare() and release() count users of the manager, and
 * sessions are torn down only when that count reaches zero.
 */
public class IbisDrmSessionManager implements DrmSessionManager {


    /**
     * Collects construction arguments. The defaults are Widevine, the framework provider, a
     * five-minute keep-alive, no clear-content playback and an empty trackTypes array, so
     * acquireKeylessSession's track-type search always fails. setMediaDrmFactory must be called
     * before build, because the constructor queries the factory in getSupportedUuids and a null
     * factory throws there.
     */
    public  final static class Builder {
        private Context context;
        private DrmKeyListener eventListener;
        private UUID uuid;
        private  ExoMediaDrm.Provider mediaDrmProvider;
        private MediaDrmFactory<CryptoConfig> mediaDrmFactory;
        private final HashMap<String, String> drmHeaders;
        private Handler eventHandler;
        private int[] trackTypes;
        private  long keepAliveTimeoutMs;
        private boolean playClearContent = false;
        private boolean sessionSharing;

        public Builder(Context context) {
            drmHeaders = new HashMap<>();
            uuid = C.WIDEVINE_UUID; // UUID for WidevineDrm
            mediaDrmProvider = FrameworkMediaDrm.DEFAULT_PROVIDER;
            trackTypes = new int[0];
            keepAliveTimeoutMs = DEFAULT_SESSION_KEEPALIVE_MS;
            this.context = context;
        }

        /**
         * Events are posted to listener on this handler; if either is null, acquireSession skips
         * its error report.
         */
        public Builder setEventListener(Handler handler, DrmKeyListener listener) {
            eventHandler = handler;
            eventListener = listener;
            return this;
        }

        public Builder setMediaDrmFactory(MediaDrmFactory<CryptoConfig> mediaDrmFactory) {
            this.mediaDrmFactory = mediaDrmFactory;
            return this;
        }

        /**
         * The given map is copied, and null just clears. This same drmHeaders instance becomes the
         * built manager's requestProperties, so calling this again after build also changes that
         * manager's map.
         */
        public Builder setRequestProperties(Map<String, String> propertyMap) {
            drmHeaders.clear();
            if (propertyMap != null)
                drmHeaders.putAll(propertyMap);
            return this;
        }

        /**
         * Only honoured for Widevine: getCryptoType turns it off before creating mediaDrm for any
         * other uuid.
         */
        public Builder setSessionSharing(boolean isSessionSharing) {
            this.sessionSharing = isSessionSharing;
            return this;
        }

        public IbisDrmSessionManager build(IbisMediaDrmCallback drmCallback) {
            return new IbisDrmSessionManager(context, uuid, mediaDrmProvider, mediaDrmFactory,
                    drmCallback, drmHeaders, eventHandler, eventListener, sessionSharing, trackTypes, playClearContent, keepAliveTimeoutMs);
        }
    }

    /**
     * Hands only the event code (as what) and the session id (as obj) to messageHandler, so
     * session work happens on the playback looper; extra and data are dropped. checkNotNull throws
     * if setPlayer has not created the handler yet.
     */
    private class MediaDrmListener implements ExoMediaDrm.OnEventListener {
        @Override
        public void onEvent(ExoMediaDrm md, byte[] sessionId, int event, int extra, byte[] data) {
            Assertions.checkNotNull(messageHandler).obtainMessage(event, sessionId).sendToTarget();

        }
    }

    /**
     * Keeps the manager's lists in step with each session's reference count. With keep-alive on,
     * createSession holds one extra reference, so a session the player has let go sits at 1: it
     * joins keepAliveSessions and a release is posted with the session as token, e.g. at uptime
     * 10000 ms with the 300000 ms default it runs at 310000 ms. Reaching 0 removes the session
     * from every list and cancels that pending release.
     */
    private class SessionEventListener implements  IbisDrmSession.ReferenceCountListener {
        @Override
        public void onReferenceCountDecremented(IbisDrmSession drmSession, int newReferenceCount) {
            if (newReferenceCount == 1 && keepAliveTimeoutMs != TIME_UNSET) {
                // Only the keep-alive reference is left, release it after the timeout.
                keepAliveSessions.add(drmSession);
                Assertions.checkNotNull(playbackHandler).postAtTime(() -> {
                    drmSession.release(null);
                }, drmSession, SystemClock.uptimeMillis() + keepAliveTimeoutMs);
            }
            else if (newReferenceCount == 0) {
                sessions.remove(drmSession);
                if (keylessSession == drmSession) {
                    keylessSession = null;
                }
                if (nonSharedSession == drmSession) {
                    nonSharedSession = null;
                }
                if (provisioningSessions.size() > 1 && provisioningSessions.get(0) == drmSession) {
                    // Other sessions are also wait to be provisioned,
                    // notify the next session that one open slot is available.
                    provisioningSessions.get(1).requestProvisioning();
                }
                provisioningSessions.remove(drmSession);
                if (keepAliveTimeoutMs != TIME_UNSET) {
                    Assertions.checkNotNull(playbackHandler).removeCallbacksAndMessages(drmSession);
                    keepAliveSessions.remove(drmSession);
                }
            }

        }

        /**
         * Any new acquire, such as acquireSession reusing a kept-alive session, cancels the
         * scheduled release and takes the session out of keepAliveSessions.
         */
        @Override
        public void onReferenceCountIncremented(IbisDrmSession drmSession, int newReferenceCount) {
            if (keepAliveTimeoutMs != TIME_UNSET) {
                keepAliveSessions.remove(drmSession);
                Assertions.checkNotNull(playbackHandler).removeCallbacksAndMessages(drmSession);
            }
        }
    }

    /**
     * Resolves the uuid for the format and reports what mediaDrm can do for it; each call
     * overwrites the uuid field that acquireSession and createSession use later.
     * InvalidUuidSelectionException means unsupported. Any other exception, including the one for
     * missing init data, falls back to the first supportedUuids entry present in the init data,
     * and a format with no match gets C.CRYPTO_TYPE_NONE.
     */
    @Override
    public int getCryptoType(Format format) {
        int exposedCapabilities = C.CRYPTO_TYPE_UNSUPPORTED;

        try {
            uuid = selectUuid(format.drmInitData);
        } catch(PluginDrmCallback.InvalidUuidSelectionException error) {
            MediaLog.debug("IbisDrmSessionManager", error.getMessage());
            return  exposedCapabilities;
        } catch(Exception ignore) {
            UUID fallbackUuid = getFirstSupportedUuid(format.drmInitData);
            if (fallbackUuid == null) {
                return C.CRYPTO_TYPE_NONE;
            }
            uuid = fallbackUuid;
        }

        if (uuid == null) {
            return C.CRYPTO_TYPE_NONE;
        }

        // mediaDrm is created only on the first protected format, or after release() has nulled
        // it; later formats reuse it even when they select another uuid. Properties are applied
        // before the event listener and the sharing flag are set.
        if (mediaDrm == null) {
            // Session sharing is only used with Widevine.
            if (!C.WIDEVINE_UUID.equals(uuid)) {
                sessionSharing = false;
            }

            mediaDrm = mediaDrmFactory.createMediaDrm(context, uuid);
            applyDrmProperties();
            mediaDrm.setOnEventListener(new MediaDrmListener());

            exposedCapabilities =  Assertions.checkNotNull(mediaDrm).getCryptoType();
            if (sessionSharing) {
                MediaLog.info("IbisDrmSessionManager", "enabling sessionSharing");
                mediaDrm.setPropertyString("sessionSharing", "enable");
            }

        } else {
            exposedCapabilities =  Assertions.checkNotNull(mediaDrm).getCryptoType();
        }

        // Even with a mediaDrm, its crypto type is returned only when hasSupportedScheme finds a
        // supported uuid with a scheme type this API level handles; otherwise the literal 1 is
        // returned.
        return hasSupportedScheme(format.drmInitData) ? exposedCapabilities : 1;
    }

    /**
     * Drops a session from the bookkeeping without releasing it, with the same provisioning
     * hand-off as a count reaching zero. Unlike that path, it leaves keepAliveSessions and any
     * posted keep-alive release untouched.
     */
    public void removeSession(DrmSession session) {
        sessions.remove(session);
        if(keylessSession == session)
            keylessSession =  null;
        if (nonSharedSession == session)
            nonSharedSession = null;

        if (provisioningSessions.size() > 1 && provisioningSessions.get(0) == session) {
            // Other session is also wait to be provisioned,
            // notifies the next session that one open slot is available.
            provisioningSessions.get(1).requestProvisioning();
        }

        provisioningSessions.remove(session);
    }

    /**
     * Must run before any session is created: createSession asserts the playback looper, and
     * MediaDrmListener needs messageHandler. A second call with a different looper fails the
     * checkState in setPlaybackLooper.
     */
    @Override
    public void setPlayer(Looper looper, PlayerId playerId) {
        setPlaybackLooper(looper);
        ensureMessageHandler(looper);
        this.playerId = playerId;
    }

    /**
     * Formats without init data go to the shared keyless session. Otherwise, unless an offline key
     * set is in use, the entries for the current uuid become the session's scheme list, and the
     * selected entry, possibly reduced by adjustInitData, becomes its init data. With an offline
     * key set, both stay null.
     */
    @Override
    public DrmSession acquireSession(DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
        DrmInitData drmInitData = format.drmInitData;
        if (drmInitData == null) {
            int trackType = MimeTypes.getTrackType(format.sampleMimeType);
            return acquireKeylessSession(trackType);
        }

        List<DrmInitData.SchemeData> schemeDatas = null;
        byte[] sessionKey =  null;

        if (offlineKeySetId == null) {
            schemeDatas = getSchemeDataList(drmInitData, uuid, false);
            DrmInitData.SchemeData selectedSchemeData =
                    selectSchemeData(format.drmInitData, uuid, false);

            // No usable entry for the uuid chosen in getCryptoType: the listener is told
            // asynchronously, and the player receives a session already in the error state
            // carrying the code 1000.
            if (selectedSchemeData == null || schemeDatas.isEmpty()) {
                IllegalStateException error = new IllegalStateException("Media does not support uuid: " + uuid);
                if (eventHandler != null && eventListener != null) {
                    eventHandler.post(()-> {
                        eventListener.onDrmSessionManagerError(error, null, false);
                    });
                }

                return new ErrorStateDrmSession(new DrmSession.DrmSessionException(error, 1000));
            }
            sessionKey = adjustInitData(selectedSchemeData, uuid, mediaDrm);
        }


        IbisDrmSession session = null;
        // With sharing on, a session is reused only when its scheme list equals this one entry by
        // entry. With sharing off, whatever session was added first is reused regardless of its
        // data. A reused session takes one more reference with no event dispatcher.
        if (sessionSharing) {
            for (IbisDrmSession s : sessions) {
                if (Util.areEqual(s.schemeDataList, schemeDatas)) {
                    session = s;
                    break;
                }
            }
        } else if(!sessions.isEmpty()) {
            session =  sessions.get(0);
        }

        if (session == null) {
            session = createSessionWithRetry(schemeDatas, sessionKey, false, eventDispatcher);
            if (!sessionSharing) {
                nonSharedSession = session;
            }
            sessions.add((IbisDrmSession) session);
        } else {
            session.acquire(null);
        }

        return session;
    }

    /**
     * Counts users of the manager; each prepare() needs a matching release().
     */
    @Override
    public final void prepare() {
        referenceCount++;
    }

    @Override
    public final void release() {
        // Teardown happens only when the count returns to exactly zero.
        referenceCount--;
        if (referenceCount != 0) {
            return;
        }

        // Sessions are released from a copy because each release can reach SessionEventListener,
        // which removes entries from sessions while the loop runs. mediaDrm is then nulled so the
        // next getCryptoType builds a new one.
        List<IbisDrmSession> localSessions = new ArrayList<>(sessions);

        for (int i = 0; i < localSessions.size(); i++) {
            localSessions.get(i).release(null);
        }
        if (mediaDrm != null) {
            mediaDrm.release();
        }
        mediaDrm = null;
    }

    @Override
    public String toString() {
        return "IbisDrmSessionManager(open=" + sessions.size() + ",sessions=" + TextUtils.join(",", sessions) + ")";
    }


    /**
     * 5 * 60 * 1000 = 300000 ms, the time an unused session stays open before its keep-alive
     * reference is released.
     */
    private final static long DEFAULT_SESSION_KEEPALIVE_MS = 5 * 60 * 1000 ; //5min
    // Marks an unset keep-alive timeout.
    private final static long TIME_UNSET = -9223372036854775807L;
    /**
     * Created lazily by getCryptoType and shared by every session; null before the first protected
     * format and after release().
     */
    private ExoMediaDrm mediaDrm;
    /**
     * Shared session for formats without init data; every hand-out adds a reference, and it is
     * cleared when its count reaches zero.
     */
    private IbisDrmSession keylessSession;
    /**
     * Session created while sharing is off; cleared when it is fully released or removed.
     */
    private IbisDrmSession nonSharedSession;
    private final DrmKeyListener eventListener;
    private final  ExoMediaDrm.Provider mediaDrmProvider;
    final SessionTracker sessionTracker;
    private final SessionEventListener sessionListener;
    private final IbisMediaDrmCallback mediaDrmCallback;
    private final OfflineLicenseUtil drmHelper;
    /**
     * Every open session in creation order; the non-sharing path of acquireSession and
     * MessageHandler both search it front to back.
     */
    private final List<IbisDrmSession> sessions;
    /**
     * FIFO of sessions waiting for device provisioning; only the head has requested it, and when
     * the head goes away the next one is told to start.
     */
    private final List<IbisDrmSession> provisioningSessions;
    /**
     * Sessions whose only remaining reference is the keep-alive one, compared by identity rather
     * than equals.
     */
    private final Set<IbisDrmSession> keepAliveSessions;
    private final HashMap<String, String> requestProperties;
    private final Handler eventHandler;
    private final long keepAliveTimeoutMs;
    /**
     * Users counted by prepare() and release().
     */
    private int referenceCount;
    private int mode;
    private final int[] trackTypes;
    /**
     * Computed once in the constructor from settings and device support; its order sets the
     * fallback preference.
     */
    private final UUID[] supportedUuids;
    private final boolean playClearContent;
    private boolean sessionSharing;
    /**
     * Scheme chosen by the latest getCryptoType call; starts as the builder's Widevine default.
     */
    private UUID uuid;
    private Looper playbackLooper;
    private Handler playbackHandler;
    /**
     * When non-null, acquireSession skips scheme-data selection and new sessions receive this key
     * set id instead.
     */
    private byte[] offlineKeySetId;
    private final MediaDrmFactory mediaDrmFactory;
    private PlayerId playerId;
    private final Context context;
    /**
     * Volatile because MediaDrmListener reads it from the MediaDrm callback while setPlayer
     * assigns it.
     */
    volatile MessageHandler messageHandler;



    /**
     * Only stores arguments and builds empty collections; mediaDrm is not created until
     * getCryptoType. mode is fixed to playback, and supportedUuids is computed here, so a later
     * settings change does not affect this manager.
     */
    private IbisDrmSessionManager(Context context, UUID uuid,
                                  ExoMediaDrm.Provider mediaDrmProvider,
                                  MediaDrmFactory<CryptoConfig> mediaDrmFactory,
                                  IbisMediaDrmCallback mediaDrmCallback,
                                  HashMap<String, String> requestProperties,
                                  Handler eventHandler,
                                  DrmKeyListener eventListener,
                                  boolean sessionSharing,
                                  int[] trackTypes,
                                  boolean playClearContent,
                                  long keepAliveTimeoutMs) {
        this.uuid = uuid;
        this.mediaDrmProvider = mediaDrmProvider;
        this.mediaDrmFactory = mediaDrmFactory;
        this.mediaDrmCallback = mediaDrmCallback;
        this.requestProperties = requestProperties;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.sessionSharing =  sessionSharing;
        this.trackTypes = trackTypes;
        this.playClearContent =  playClearContent;
        this.sessionTracker =  new SessionTracker();
        this.sessionListener =  new SessionEventListener();
        this.context =  context;
        mode = DefaultDrmSessionManager.MODE_PLAYBACK;
        sessions = new ArrayList<>();
        provisioningSessions =  new ArrayList<>();
        keepAliveSessions = Sets.newIdentityHashSet();
        this.keepAliveTimeoutMs =  keepAliveTimeoutMs;
        drmHelper = new OfflineLicenseUtil(context);
        supportedUuids =  getSupportedUuids(mediaDrmFactory);
    }

    /**
     * Every session shares mediaDrm, sessionTracker for provisioning and sessionListener for
     * reference counts. It is acquired once for the caller and, with keep-alive on, once more, so
     * it starts at a count of 2 and drops to 1 when the caller releases it. getCryptoType (for
     * mediaDrm) and setPlayer (for playbackLooper) must have run first, or the checkNotNull calls
     * throw.
     */
    private IbisDrmSession createSession(List<DrmInitData.SchemeData> schemeDatas,
                                         byte[] sessionKey,
                                         boolean allowProvisioning,
                                         DrmSessionEventListener.EventDispatcher eventDispatcher) {
        Assertions.checkNotNull(mediaDrm);

        // playClearContent is or-ed with allowProvisioning, so the keyless session, which passes
        // true, always gets true for that argument.
        IbisDrmSession session  =  new IbisDrmSession(uuid, mediaDrm, sessionTracker,
                sessionListener,
                schemeDatas,
                sessionKey,
                mode,
                playClearContent | allowProvisioning,
                allowProvisioning,
                offlineKeySetId,
                drmHelper,
                requestProperties,
                mediaDrmCallback, Assertions.checkNotNull(playbackLooper), eventHandler, eventListener);
        session.acquire(eventDispatcher);
        if (keepAliveTimeoutMs != TIME_UNSET) {
            session.acquire(null);
        }
        return session;
    }

    /**
     * Tries once. If creation fails because MediaDrm resources are busy, or with any error below
     * API 19, it frees every idle keep-alive session and tries exactly once more, returning the
     * second result whatever its state. With no keep-alive sessions to free, there is no retry and
     * the failed session is returned.
     */
    private IbisDrmSession createSessionWithRetry(
            List<DrmInitData.SchemeData> schemeDatas,
            byte[] sessionKey,
            boolean allowProvisioning,
            DrmSessionEventListener.EventDispatcher eventDispatcher) {
        IbisDrmSession session = createSession(schemeDatas,
                sessionKey, allowProvisioning, eventDispatcher);

        // State 1 is the error state; retry once when resources are busy.
        if (session.getState() == DrmSession.STATE_ERROR &&
                (Util.SDK_INT < 19 ||
                        Assertions.checkNotNull(session.getError()).getCause() instanceof ResourceBusyException)) {

            if (!keepAliveSessions.isEmpty()) {
                // Release all keep-alive sessions.
                for (DrmSession keepAliveSession :
                        ImmutableList.copyOf(keepAliveSessions)) {
                    // Released from a copy because each release reaches SessionEventListener,
                    // which removes entries from keepAliveSessions.
                    keepAliveSession.release(null);
                }

                // Release the failed session.
                session.release(eventDispatcher);
                if (keepAliveTimeoutMs != TIME_UNSET) {
                    // Release its keep-alive reference as well.
                    session.release(null);
                }
                session = createSession(schemeDatas,
                        sessionKey,
                        allowProvisioning,
                        eventDispatcher);
            }
        }
        return session;
    }

    /**
     * Keeps the entries for uuid in init-data order. Entries without data are kept only when
     * allowMissingData is set. When uuid is C.CLEARKEY_UUID, entries matching the common PSSH UUID also count.
     */
    private static List<DrmInitData.SchemeData> getSchemeDataList(DrmInitData drmInitData,
                                               UUID uuid,
                                               boolean allowMissingData) {
        List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>(drmInitData.schemeDataCount);
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            boolean uuidMatches =
                    schemeData.matches(uuid)
                            || (C.CLEARKEY_UUID.equals(uuid)
                            && schemeData.matches(C.COMMON_PSSH_UUID));
            // acquireSession passes false, so only entries carrying data form a session's list;
            // isSupportedScheme passes true, so a declared scheme counts even without data.
            if (uuidMatches && (schemeData.data != null || allowMissingData)) {
                schemeDatas.add(schemeData);
            }
        }
        return schemeDatas;
    }


    /**
     * Applies the same filter as getSchemeDataList, then picks one entry to become the session's
     * init data. It returns null when nothing matches, and acquireSession treats that as an
     * unsupported uuid.
     */
    private static DrmInitData.SchemeData selectSchemeData(
            DrmInitData drmInitData, UUID uuid, boolean allowMissingData) {
        List<DrmInitData.SchemeData> matchingSchemeDatas = new ArrayList<>(drmInitData.schemeDataCount);
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            boolean uuidMatches =
                    schemeData.matches(uuid)
                            || (C.CLEARKEY_UUID.equals(uuid)
                            && schemeData.matches(C.COMMON_PSSH_UUID));
            if (uuidMatches && (schemeData.data != null || allowMissingData)) {
                matchingSchemeDatas.add(schemeData);
            }
        }
        if (matchingSchemeDatas.isEmpty()) {
            return null;
        }
        if (C.WIDEVINE_UUID.equals(uuid)) {
            // For Widevine, prefer PSSH version 0 below API 23 and version 1 from API 23.
            for (int i = 0; i < matchingSchemeDatas.size(); i++) {
                DrmInitData.SchemeData schemeData = matchingSchemeDatas.get(i);
                // Entries failing schemeData.hasData() get version -1 and are never preferred. With no
                // preferred version, the first match is used.
                int version = schemeData.hasData()
                        ? PsshAtomUtil.parseVersion(schemeData.data)
                        : -1;
                // E.g. with Widevine entries of PSSH versions [0, 1], API 28 picks the version-1
                // entry and API 21 the version-0 one; with only [0] entries on API 28 the loop
                // finds nothing and the first entry is returned.
                if ((Util.SDK_INT < 23 && version == 0)
                        || (Util.SDK_INT >= 23 && version == 1)) {
                    return schemeData;
                }
            }
        }
        return matchingSchemeDatas.get(0);
    }

    /**
     * Reads a comma list such as "widevine, playready". Entries are trimmed, matched
     * case-sensitively, kept in order, and dropped when unsupported; unknown names are ignored,
     * and a repeated name is added twice. An empty or fully unsupported list falls back to C.PLAYREADY_UUID
     * then C.WIDEVINE_UUID. getFirstSupportedUuid and hasSupportedScheme follow this order.
     */
    private UUID[] getSupportedUuids(MediaDrmFactory mediaDrmFactory) {
        List<UUID> uuids =  new ArrayList<>(2);

        // The setting is read only here, at construction.
        String schemeList = AppSettings.getInstance().getString("player.supportedMediaDrmScheme");
        if (!TextUtils.isEmpty(schemeList)) {
            String[] schemes = schemeList.split(",");
            for(String scheme: schemes) {
                scheme = scheme.trim();
                if (scheme.equals("playready") && mediaDrmFactory.isSupported(C.PLAYREADY_UUID)) {
                    uuids.add(C.PLAYREADY_UUID);
                } else if (scheme.equals("widevine") && mediaDrmFactory.isSupported(C.WIDEVINE_UUID)) {
                    uuids.add(C.WIDEVINE_UUID);
                }
            }
        }

        // E.g. "widevine,playready" on a device supporting both gives [Widevine, PlayReady], while
        // an empty setting gives [PlayReady, Widevine].
        if (uuids.isEmpty()) {
            if (mediaDrmFactory.isSupported(C.PLAYREADY_UUID)) {
                uuids.add(C.PLAYREADY_UUID);
            }
            if (mediaDrmFactory.isSupported(C.WIDEVINE_UUID)) {
                uuids.add(C.WIDEVINE_UUID);
            }
        }

        return uuids.toArray(new UUID[uuids.size()]);
    }

    /**
     * Null is returned when there is no mediaDrm, when the crypto type is the framework one and the keys-before-codec workaround is set, when the
     * track type is not in trackTypes, or when the crypto type is unsupported.
     */
    private DrmSession acquireKeylessSession(int trackTypeWorkaround) {
        // Without mediaDrm no protected format has been seen yet, so there is nothing to open a
        // keyless session on.
        if (mediaDrm == null) {
            return null;
        }
        ExoMediaDrm mediaDrm = Assertions.checkNotNull(this.mediaDrm);
        boolean mediaCryptoRequiresSecureDecoder = mediaDrm.getCryptoType() == C.CRYPTO_TYPE_FRAMEWORK && FrameworkCryptoConfig.WORKAROUND_DEVICE_NEEDS_KEYS_TO_CONFIGURE_CODEC;
        if (mediaCryptoRequiresSecureDecoder) {
            return null;
        }
        if (Util.linearSearch(trackTypes, trackTypeWorkaround) == -1) {
            return null;
        }
        if (mediaDrm.getCryptoType() == C.CRYPTO_TYPE_UNSUPPORTED) {
            return null;
        }
        if (keylessSession == null) {
            // The keyless session has an empty scheme list, an empty key and allowProvisioning
            // set, and is created without an event dispatcher.
            IbisDrmSession session = createSessionWithRetry(ImmutableList.of(), new byte[0], true, null);
            sessions.add(session);
            keylessSession = session;
        } else {
            // 所有Session持有一个引用，通过release清除引用关系
            keylessSession.acquire(null);
        }

        return keylessSession;

    }

    /**
     * Only below level 21 and only for FrameworkMediaDrm is the init data replaced by the PSSH scheme-specific data. A
     * null result keeps the raw data.
     */
    private static byte[] adjustInitData(DrmInitData.SchemeData schemeData, UUID uuid,
                                         ExoMediaDrm mediaDrm) {
        byte[] data = schemeData.data;
        if (Util.SDK_INT < 21) {
            if (mediaDrm instanceof  FrameworkMediaDrm) {
                byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(data, uuid);
                if (psshData != null) {
                    data = psshData;
                }
            }
        }

        return data;
    }

    /**
     * Fallback used by getCryptoType: walks supportedUuids in order and returns the first one that
     * any init-data entry matches, e.g. [PlayReady, Widevine] against Widevine-only init data
     * returns Widevine. Unlike isSupportedScheme, it checks neither entry data nor scheme type.
     */
    private UUID getFirstSupportedUuid(DrmInitData drmInitData) {
        if (drmInitData == null) {
            return  null;
        }
        for(UUID uuid: supportedUuids) {
            DrmInitData.SchemeData schemaData =  null;
            for(int i =0 ; i < drmInitData.schemeDataCount; i++) {
                if (drmInitData.get(i).matches(uuid)) {
                    schemaData =  drmInitData.get(i);
                    break;
                }
            }

            if (schemaData != null) {
                return uuid;
            }

        }
        return null;
    }

    /**
     * Pushes the callback's per-uuid properties into the new mediaDrm before any session opens.
     * Only String and byte[] values are applied and other types are skipped silently; a property
     * the DRM rejects with IllegalStateException is logged and skipped, so the rest still apply.
     */
    private void applyDrmProperties() {
        Map<String, Object> properties = mediaDrmCallback.getMediaDrmProperties(uuid);
        if (properties == null) {
            return;
        }
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            try {
                if (property.getValue() instanceof String) {
                    mediaDrm.setPropertyString(property.getKey(), (String) property.getValue());
                } else if (property.getValue() instanceof byte[]) {
                    mediaDrm.setPropertyByteArray(property.getKey(), (byte[]) property.getValue());
                }
            } catch (IllegalStateException error) {
                MediaLog.warn("IbisDrmSessionManager", "ignoring unsupported property " + property.getKey());
            }

        }
    }

    /**
     * Created once, on the first looper passed to setPlayer.
     */
    private void ensureMessageHandler(Looper playbackLooper) {
        if (messageHandler == null) {
            messageHandler = new MessageHandler(playbackLooper);
        }
    }

    /**
     * The first looper is kept for the manager's life, together with playbackHandler for
     * keep-alive timers; later calls must pass the same looper.
     */
    private void setPlaybackLooper(Looper looper) {
        if (playbackLooper == null) {
            playbackLooper = looper;
            playbackHandler = new Handler(looper);
        } else {
            Assertions.checkState(playbackLooper == looper);
            Assertions.checkNotNull(looper);
        }
    }

    /**
     * True when any supported uuid, not necessarily the selected one, has entries in the init data
     * and a scheme type this API level handles.
     */
    private boolean hasSupportedScheme(DrmInitData drmInitData) {
        for(UUID uuid: supportedUuids) {
            if (isSupportedScheme(drmInitData, uuid)) {
                return true;
            }
        }
        return false;
    }

    private boolean isSupportedScheme(DrmInitData drmInitData, UUID uuid) {
        List<DrmInitData.SchemeData> schemeDatas = getSchemeDataList(drmInitData, uuid, true);
        if (schemeDatas.isEmpty()) {
            return false;
        }
        // cenc or an unspecified type works everywhere, cbc1, cbcs and cens need API 24, and any
        // other type is accepted. E.g. cbcs on API 23 returns false, which can make getCryptoType
        // return 1.
        String schemeType = drmInitData.schemeType;
        if (schemeType == null || "cenc".equals(schemeType)) {
            return true;
        }
        return ("cbc1".equals(schemeType)
                || "cbcs".equals(schemeType)
                || "cens".equals(schemeType))
                ? Util.SDK_INT >= 24
                : true ;
    }

    /**
     * Builds the candidates in the fixed order C.WIDEVINE_UUID then C.PLAYREADY_UUID, one first-matching entry each, and
     * lets mediaDrmCallback choose. Either throw below ends in the getFirstSupportedUuid fallback.
     */
    private UUID selectUuid(DrmInitData drmInitData) throws UnsupportedOperationException, Exception {
        if (drmInitData == null) {
            throw new UnsupportedOperationException("no DRM initialization data");
        }


        List<UUID> keyUuids = new ArrayList<>();
        List<DrmInitData.SchemeData> keySchemaDatas =  new ArrayList<>();
        // Widevine is listed before PlayReady regardless of supportedUuids, and only the first
        // entry for each is passed on.
        UUID[] priorities =  {C.WIDEVINE_UUID, C.PLAYREADY_UUID};

        for(UUID uuid: priorities) {
            DrmInitData.SchemeData schemaData =  null;
            for(int i =0 ; i < drmInitData.schemeDataCount; i++) {
                if (drmInitData.get(i).matches(uuid)) {
                    schemaData =  drmInitData.get(i);
                    break;
                }
            }
            if (schemaData != null) {
                keyUuids.add(uuid);
                keySchemaDatas.add(schemaData);
            }
        }

        if (keyUuids.size() == 0) {
            throw new UnsupportedOperationException("no supported scheme");
        }

        // The two arrays are parallel, so scheme data at index i belongs to the uuid at index i.
        // E.g. init data listing PlayReady then Widevine yields [Widevine, PlayReady]. A null
        // choice makes getCryptoType return C.CRYPTO_TYPE_NONE.
        return mediaDrmCallback.chooseSystem(keyUuids.toArray(new UUID[keyUuids.size()]), keySchemaDatas.toArray(new DrmInitData.SchemeData[keySchemaDatas.size()]));
    }

    /**
     * Runs device provisioning for one session at a time: the first session to need it requests
     * provisioning, later ones queue, and one outcome settles the whole queue.
     */
    class SessionTracker implements IbisDrmSession.ProvisioningManager {
        @Override
        public void provisionRequired(IbisDrmSession session) {
            if (provisioningSessions.contains(session)) {
                // This session is already in the list
                return;
            }
            provisioningSessions.add(session);
            if (provisioningSessions.size() == 1) {
                // This is the first session to provisioning, start performing the provisioning.
                session.requestProvisioning();
            }
        }

        @Override
        public void onProvisionCompleted() {
            // One successful provisioning serves every queued session, so each is removed and
            // reopened; a copy is iterated because the list changes inside the loop.
            for (IbisDrmSession session: new ArrayList<>(provisioningSessions)) {
                provisioningSessions.remove(session);
                session.reopenSession();
            }
        }

        @Override
        public void onProvisionError(Exception error) {
            // A failed provisioning fails every waiting session with the same error, then empties
            // the queue.
            for (IbisDrmSession session: provisioningSessions) {
                session.handleSessionError(error);
            }
            provisioningSessions.clear();
        }
    }

    /**
     * Runs on the playback looper and routes a MediaDrm event to the first open session whose id
     * matches; events with no session id or no matching session are dropped.
     */
    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            byte[] sessionId = (byte[])msg.obj;
            if (sessionId == null) {
                return;
            }
            for(IbisDrmSession session: sessions) {
                if (session.matchesSessionId(sessionId)) {
                    session.onSessionEvent(msg.what);
                    break;
                }
            }
        }
    }
}
