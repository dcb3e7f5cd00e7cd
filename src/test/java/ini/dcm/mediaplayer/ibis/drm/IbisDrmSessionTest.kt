/*
 * The DrmKeyListener callbacks and the bodies the fake ExoMediaDrm accepts are recorded in lists,
 * and the tests assert on their order. Each test first drives the main looper until the session
 * settles. One test goes through IbisDrmSessionManager with a protected Widevine format. The other
 * builds an IbisDrmSession directly and queues a 403, so the licence is refused. The Widevine
 * licence URL is written to AppSettings before the exchange and cleared after each test.
 */
package ini.dcm.mediaplayer.ibis.drm

import android.media.DeniedByServerException
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.analytics.PlayerId
import com.google.android.exoplayer2.decoder.CryptoConfig
import com.google.android.exoplayer2.drm.DrmInitData
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import ini.dcm.mediaplayer.AppSettings
import ini.dcm.mediaplayer.ibis.DrmErrorMapper
import jp.ne.jalraro.lemino.android.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * A Widevine session from acquire to keys (through IbisDrmSessionManager, as the player gets it), with the licence exchange going through DrmLicenseCallback to a
 * licence server on 127.0.0.1. No MediaDrm runs under Robolectric, so the device side is a recording ExoMediaDrm
 * that takes only bodies starting with "licence".
 */
@RunWith(RobolectricTestRunner::class)
class IbisDrmSessionTest {
    private val server = LocalServer()
    /**
     * Licence bodies the fake DRM accepted, in order.
     */
    private val provided = mutableListOf<String>()
    /**
     * Listener callbacks as short labels, in the order they arrive.
     */
    private val events = mutableListOf<String>()
    /**
     * Key info from the last load or error callback, whichever came last.
     */
    private var keyInfo: DrmKeyInfo? = null
    private var error: Exception? = null

    @After
    fun tearDown() {
        server.stop()
        AppSettings.getInstance().putString("WV_LICACQ_SERVER_URL", null)
    }

    private val drm = object : ExoMediaDrm {
        override fun setOnEventListener(listener: ExoMediaDrm.OnEventListener?) {}
        override fun setOnKeyStatusChangeListener(listener: ExoMediaDrm.OnKeyStatusChangeListener?) {}
        override fun setOnExpirationUpdateListener(listener: ExoMediaDrm.OnExpirationUpdateListener?) {}
        // Every session gets the same fixed id.
        override fun openSession() = "sid".toByteArray()
        override fun closeSession(sessionId: ByteArray) {}
        // Every key request carries the body "challenge" and an empty URL, so the licence URL
        // comes from the WV_LICACQ_SERVER_URL setting.
        override fun getKeyRequest(scope: ByteArray, schemeDatas: List<DrmInitData.SchemeData>?, keyType: Int, optionalParameters: HashMap<String, String>?) =
            ExoMediaDrm.KeyRequest("challenge".toByteArray(), "")
        override fun provideKeyResponse(scope: ByteArray, response: ByteArray): ByteArray {
            val body = String(response)
            // Any other body is rejected with DeniedByServerException, much as a device DRM would
            // reject it.
            if (!body.startsWith("licence")) throw DeniedByServerException(body)
            provided += body
            return ByteArray(0)
        }
        override fun getProvisionRequest() = ExoMediaDrm.ProvisionRequest(ByteArray(0), "")
        override fun provideProvisionResponse(response: ByteArray) {}
        override fun queryKeyStatus(sessionId: ByteArray) = emptyMap<String, String>()
        override fun requiresSecureDecoder(sessionId: ByteArray, mimeType: String) = false
        override fun acquire() {}
        override fun release() {}
        override fun restoreKeys(sessionId: ByteArray, keySetId: ByteArray) {}
        override fun getMetrics() = null
        override fun getPropertyString(propertyName: String) = ""
        override fun getPropertyByteArray(propertyName: String) = ByteArray(0)
        override fun setPropertyString(propertyName: String, value: String) {}
        override fun setPropertyByteArray(propertyName: String, value: ByteArray) {}
        // No crypto config is ever made; the tests check session state and never decode.
        override fun createCryptoConfig(sessionId: ByteArray) = throw UnsupportedOperationException()
        override fun getCryptoType() = C.CRYPTO_TYPE_UNSUPPORTED
    }

    private val listener = object : DrmKeyListener {
        override fun onDrmKeyRequest(data: ByteArray) { events += "request ${String(data)}" }
        override fun onDrmKeysLoaded(sessionId: UUID, drmKeyInfo: DrmKeyInfo) { events += "loaded"; keyInfo = drmKeyInfo }
        override fun onDrmKeysLoadStarted(sessionId: UUID) { events += "started" }
        override fun onDrmSessionManagerError(error: Exception, drmKeyInfo: DrmKeyInfo?, isUnrecoverable: Boolean) {
            events += "error"; keyInfo = drmKeyInfo; this@IbisDrmSessionTest.error = error
        }
    }

    /**
     * Reference-count changes are ignored.
     */
    private val counts = object : IbisDrmSession.ReferenceCountListener {
        override fun onReferenceCountDecremented(session: IbisDrmSession, referenceCount: Int) {}
        override fun onReferenceCountIncremented(session: IbisDrmSession, referenceCount: Int) {}
    }

    private fun acquireSession(): IbisDrmSession {
        AppSettings.getInstance().putString("WV_LICACQ_SERVER_URL", "${server.base}/wv")
        val main = Looper.getMainLooper()
        // The session gets one Widevine scheme data entry with placeholder PSSH bytes, the offline
        // licence store, the real licence callback, and the main looper for both its work and its
        // events.
        val session = IbisDrmSession(
            C.WIDEVINE_UUID, drm, null, counts,
            listOf(DrmInitData.SchemeData(C.WIDEVINE_UUID, "video/mp4", "pssh".toByteArray())), "pssh".toByteArray(),
            0, false, false, null, OfflineLicenseUtil(RuntimeEnvironment.getApplication()), null,
            DrmLicenseCallback(DefaultHttpDataSource.Factory(), "app.origin"), main, Handler(main), listener,
        )
        // The key exchange starts here and finishes on other threads, so the result has to be
        // waited for.
        session.acquire(null)
        waitForKeys(session)
        return session
    }

    private fun waitForKeys(session: DrmSession) {
        val main = Looper.getMainLooper()
        val deadline = System.currentTimeMillis() + 10_000
        // 4 and 1 are ExoPlayer's DrmSession states for opened-with-keys and error. The loop runs
        // queued main-looper tasks and sleeps 10 ms between rounds, so background HTTP work can
        // progress, for at most 10 s.
        while (session.state != 4 && session.state != 1 && System.currentTimeMillis() < deadline) {
            shadowOf(main).idle()
            Thread.sleep(10)
        }
        // One last idle delivers callbacks posted just as the state changed.
        shadowOf(main).idle()
    }

    /** As the player does it: the manager picks Widevine for a protected format and hands out a session. */
    @Test
    fun keyRequestReachesTheLicenceServerAndItsAnswerLoadsTheKeys() {
        AppSettings.getInstance().putString("WV_LICACQ_SERVER_URL", "${server.base}/wv")
        val main = Looper.getMainLooper()
        // The factory supports only Widevine and always returns the recording fake DRM.
        val factory = object : MediaDrmFactory<CryptoConfig> {
            override fun isSupported(uuid: UUID) = uuid == C.WIDEVINE_UUID
            override fun createMediaDrm(context: android.content.Context, uuid: UUID) = drm
        }
        val manager = IbisDrmSessionManager.Builder(RuntimeEnvironment.getApplication()).setMediaDrmFactory(factory)
            .setEventListener(Handler(main), listener).build(DrmLicenseCallback(DefaultHttpDataSource.Factory(), "app.origin"))
        // The player's looper is set and the manager prepared before any session is acquired, as
        // ExoPlayer requires.
        manager.setPlayer(main, PlayerId.UNSET)
        manager.prepare()
        val format = Format.Builder().setSampleMimeType("video/avc")
            .setDrmInitData(DrmInitData(DrmInitData.SchemeData(C.WIDEVINE_UUID, "video/mp4", "pssh".toByteArray()))).build()
        // The result for the protected format is not checked; the call only mirrors the player
        // asking.
        manager.getCryptoType(format)
        // The player asks about every track, a clear one too, before it acquires the session.
        assertEquals(C.CRYPTO_TYPE_NONE, manager.getCryptoType(Format.Builder().setSampleMimeType("text/vtt").build()))
        val session = manager.acquireSession(null, format)!!
        waitForKeys(session)
        // The session ended opened with keys.
        assertEquals(4, session.state)
        assertEquals(listOf("licence for challenge"), provided)
        // Load start comes first, then the challenge handed to the listener, then the loaded keys.
        assertEquals(listOf("started", "request challenge", "loaded"), events)
        // The key info keeps the licence server's HTTP status.
        assertEquals(200, keyInfo!!.statusCode)
    }

    @Test
    fun refusedLicenceFailsTheSessionWithTheServersStatus() {
        // The first licence request is answered with 403.
        server.statuses += 403
        val session = acquireSession()
        // The session ended in the error state.
        assertEquals(1, session.state)
        assertEquals(403, keyInfo!!.statusCode)
        // The refusal's body is kept in the key info passed with the error.
        assertEquals("refused challenge", String(keyInfo!!.body))
        // The mapper turns this failure into the error code -2024.
        assertEquals(-2024, DrmErrorMapper.getInstance().parse(error).errorCode)
    }
}
