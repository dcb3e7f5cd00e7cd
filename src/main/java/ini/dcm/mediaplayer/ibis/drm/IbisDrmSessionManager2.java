/*
 * Wraps an IbisDrmSessionManager and forwards crypto type, preparation and provisioning callbacks
 * to it. In multi-session Widevine mode it also acquires one session per matching scheme data
 * entry. prepare and release are reference counted: the first prepare prepares the wrapped
 * manager, and the last release releases it together with all tracked sessions. acquireSession
 * maintains the list of per-scheme-data sessions; a session that stops appearing is kept for one
 * more minute and then removed from the delegate. The scheme UUID is taken from the first session
 * acquired for a format with DRM init data and stays fixed after that.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.decoder.CryptoConfig;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.util.Assertions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class IbisDrmSessionManager2 implements DrmSessionManager, IbisDrmSession.ProvisioningManager {

    /**
     * Pairs a tracked session with a time on the SystemClock.elapsedRealtime scale; the session is
     * removed after that time if it has not reappeared.
     */
    class SessionEntry {
        DrmSession session;

        /**
         * -9223372036854775807L(未設定)の場合有効期限未設定
         */
        long expirationTime = -9223372036854775807L;
    }

    private final IbisDrmSessionManager delegate;

    final boolean multiSession;

    private final List<SessionEntry> sessions;

    private PlayerId listener;

    private UUID schemeUuid;

    private Looper playbackLooper;

    private Handler handler;

    /**
     * eventHandler must be non-null, because its looper is read below. Session sharing in the
     * delegate follows multiSession.
     */
    public IbisDrmSessionManager2(Context applicationContext, MediaDrmFactory<CryptoConfig> mediaDrmFactory, IbisMediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler, DrmKeyListener keyListener,
            boolean multiSession) {
        super();

        this.multiSession = multiSession;

        sessions = new ArrayList<SessionEntry>();

        delegate = new IbisDrmSessionManager.Builder(applicationContext)
                .setMediaDrmFactory(mediaDrmFactory)
                .setEventListener(eventHandler, keyListener)
                .setSessionSharing(multiSession)
                .setRequestProperties(optionalKeyRequestParameters)
                .build(callback);
        // The delegate is bound to the event handler's looper with PlayerId.UNSET here.
        // This does not depend on the looper passed to a() later.
        delegate.setPlayer(eventHandler.getLooper(), PlayerId.UNSET);
    }

    /** prepare()/release()の参照カウント */
    int referenceCount = 0;

    @Override
    public final void prepare() {
        // Reference counted: only the first prepare() reaches the delegate. Only the release() that
        // brings the count back to zero removes the tracked sessions and releases the delegate.
        if (referenceCount++ != 0) {
            return;
        }
        delegate.prepare();
    }

    @Override
    public final void release() {
        if (--referenceCount != 0) {
            return;
        }
        // Every tracked session is removed from the delegate before the delegate itself is
        // released.
        for (SessionEntry entry : sessions) {
            delegate.removeSession(entry.session);
        }
        sessions.clear();
        delegate.release();
    }

    /**
     * The first call fixes the playback looper and creates a Handler on it. Any later call must
     * pass the same looper, or checkState throws IllegalStateException.
     */
    private synchronized void setLooper(Looper looper) {
        Looper playbackLooper = this.playbackLooper;
        if (playbackLooper == null) {
            this.playbackLooper = looper;
            this.handler = new Handler(looper);
        } else {
            Assertions.checkState(playbackLooper == looper);
            Assertions.checkNotNull(handler);
        }
    }

    @Override
    public void setPlayer(Looper looper, PlayerId eventListener) {
        // The looper check runs before listener is stored, so a mismatched looper leaves the
        // previous listener in place.
        setLooper(looper);
        this.listener = eventListener;
    }

    private boolean isWidevineUuid(UUID uuid) {
        return uuid != null && uuid.equals(C.WIDEVINE_UUID);
    }

    @Override
    public int getCryptoType(Format format) {
        return delegate.getCryptoType(format);
    }

    @Override
    public DrmSession acquireSession(DrmSessionEventListener.EventDispatcher dispatchers, Format format) {
        // The session for the full format is acquired first, with the caller's dispatcher. It is
        // returned as is when the format carries no DRM init data.
        DrmSession session = delegate.acquireSession(dispatchers, format);
        if (format.drmInitData == null) {
            return session;
        }
        // Set only from the first format that has init data; later formats with a different scheme
        // still use this UUID.
        if (schemeUuid == null) {
            // 一度だけ行なう
            schemeUuid = session.getSchemeUuid();
        }
        int selectedSchemeDataIndex = -1;
        // Each matching scheme data entry gets its own session from a single-entry DrmInitData,
        // with no dispatcher. selectedSchemeDataIndex ends at the last match.
        if (multiSession && isWidevineUuid(schemeUuid)) {
            long current = SystemClock.elapsedRealtime();
            List<DrmSession> newSessions = new ArrayList<DrmSession>();
            for (int i = 0; i < format.drmInitData.schemeDataCount; i++) {
                DrmInitData.SchemeData schemeData = format.drmInitData.get(i);
                if (schemeData.matches(schemeUuid)) {
                    newSessions.add(delegate.acquireSession(null, format.buildUpon().setDrmInitData(new DrmInitData(schemeData)).build()));
                    selectedSchemeDataIndex = i;
                }
            }

            // Walks backwards so that remove(i) does not shift entries still to be visited.
            // Identity (==) is used to find a session that was acquired again.
            for (int i = sessions.size() - 1; i >= 0; i--) {
                SessionEntry entry = sessions.get(i);
                boolean contains = false;
                for (DrmSession newSession : newSessions) {
                    if (newSession== entry.session) {
                        contains = true;
                        break;
                    }
                }

                // A session acquired again has its old entry dropped here, and a fresh entry with
                // no expiry is added below. Example: a tracked session absent at 10,000 ms gets
                // expiry 70,000. A later call at 70,001 ms that still lacks it removes it; a call
                // at exactly 70,000 keeps it.
                if (contains) {
                    // 新しく取得されたsessionsに含まれているならば、古い方は削除する
                    delegate.removeSession(sessions.remove(i).session);
                } else {
                    // 含まれていない場合は有効期限を設定し、期限切れなら削除する

                    if (entry.expirationTime == -9223372036854775807L) {
                        // 初回のみ。1分後を有効期限とする
                        entry.expirationTime = current + 60 * 1000;
                    } else if (current > entry.expirationTime) {
                        // 1分以内にscheme_dataが刷新されていなければ有効期限切れと見なし
                        // releaseする
                        delegate.removeSession(sessions.remove(i).session);
                    }
                }
            }

            // New entries start with no expiry, so the one-minute window starts at the first later
            // call that does not return them.
            for (DrmSession newSession : newSessions) {
                SessionEntry entry = new SessionEntry();
                entry.session = newSession;
                entry.expirationTime = -9223372036854775807L;
                sessions.add(entry);
            }
        }

        // After any multi-session Widevine match, the first session is removed from the delegate
        // and replaced by one acquired for the last matching scheme data alone. In every other
        // case the first session is returned.
        if (selectedSchemeDataIndex >= 0) {
            // 必ず新しい方を採用
            // 古い物を削除
            delegate.removeSession(session);

            // 新しいschemeDataを使用してsessionを取得
            DrmInitData.SchemeData schemeData = format.drmInitData.get(selectedSchemeDataIndex);
            session = delegate.acquireSession(null, format.buildUpon().setDrmInitData(new DrmInitData(schemeData)).build());
        }

        return session;
    }

    /**
     * Provisioning events are passed unchanged to the delegate's session tracker.
     */
    @Override
    public void provisionRequired(IbisDrmSession session) {
        delegate.sessionTracker.provisionRequired(session);
    }

    @Override
    public void onProvisionError(Exception error) {
        delegate.sessionTracker.onProvisionError(error);
    }

    @Override
    public void onProvisionCompleted() {
        delegate.sessionTracker.onProvisionCompleted();
    }
}
