package ini.dcm.mediaplayer

import android.os.Looper
import android.util.Base64
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import ini.dcm.mediaplayer.ibis.drm.OfflineLicenseUtil
import jp.ne.jalraro.lemino.android.LicenceMediaDrm
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * An offline Widevine licence through MediaPlayer, as the download screen gets one: acquireLicense reads the PSSH
 * from a DASH manifest on 127.0.0.1, opens a DRM session, POSTs the key request to a licence server on 127.0.0.1
 * and stores the key set id with OfflineLicenseUtil; removeLicense drops it. No MediaDrm runs under Robolectric,
 * so LicenceMediaDrm plays the device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LicenceMediaDrm::class])
class AcquireLicenseTest {
    private val context = RuntimeEnvironment.getApplication()
    private val pssh = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, "widevine init data".toByteArray())
    private var licenceStatus = 200
    private val licenceRequests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/content.mpd") { reply(it, 200, manifest().toByteArray()) }
        createContext("/licence") {
            val request = String(it.requestBody.readBytes())
            licenceRequests += request
            reply(it, licenceStatus, "licence of $request".toByteArray())
        }
        start()
    }
    private val challenge = LicenceMediaDrm.keyRequest(pssh)
    private val contentUrl = "http://127.0.0.1:${server.address.port}/content.mpd"

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun manifest() = """<?xml version="1.0"?>
        <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" xmlns:cenc="urn:mpeg:cenc:2013" type="static" mediaPresentationDuration="PT2S" minBufferTime="PT1S" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011">
          <Period><AdaptationSet mimeType="video/mp4" contentType="video">
            <ContentProtection schemeIdUri="urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"><cenc:pssh>${Base64.encodeToString(pssh, Base64.NO_WRAP)}</cenc:pssh></ContentProtection>
            <Representation id="v" bandwidth="100000" codecs="avc1.64000a" width="64" height="36"><BaseURL>video.mp4</BaseURL></Representation>
          </AdaptationSet></Period>
        </MPD>"""

    @After
    fun tearDown() {
        server.stop(0)
    }

    private class Result(val code: Int, val response: MediaPlayer.OnLicenseAcquiredListener.HttpResponse?, val error: Throwable?)

    private fun acquire(): Result {
        val results = LinkedBlockingQueue<Result>()
        MediaPlayer.acquireLicense(context, C.WIDEVINE_UUID, contentUrl, "http://127.0.0.1:${server.address.port}/licence", null, null) { code, response, error ->
            results += Result(code, response, error)
        }
        val result = results.poll(20, TimeUnit.SECONDS)!!
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    @Test
    fun licenceIsStoredUnderTheContentAndRemovedAgain() {
        val result = acquire()
        assertNull(result.error)
        assertEquals(0, result.code)
        assertEquals(200, result.response!!.statusCode)
        assertEquals(listOf(challenge), licenceRequests)
        assertArrayEquals("keys for licence of $challenge".toByteArray(), OfflineLicenseUtil(context).getStoredLicense(pssh))

        MediaPlayer.removeLicense(context, contentUrl)
        assertNull(OfflineLicenseUtil(context).getStoredLicense(pssh))
    }

    /** Any status outside 2xx fails with -2024 and hands on the server's response; nothing is stored. */
    @Test
    fun refusedLicenceIsReportedWithTheServersResponse() {
        licenceStatus = 403
        val result = acquire()
        assertEquals(-2024, result.code)
        assertEquals(403, result.response!!.statusCode)
        assertEquals("licence of $challenge", String(result.response!!.body))
        assertNull(OfflineLicenseUtil(context).getStoredLicense(pssh))
    }
}
