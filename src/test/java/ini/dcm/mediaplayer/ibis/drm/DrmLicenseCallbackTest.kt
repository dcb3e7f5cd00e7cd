package ini.dcm.mediaplayer.ibis.drm

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallbackException
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.sun.net.httpserver.HttpServer
import ini.dcm.mediaplayer.AppSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

/** The player's licence callback (IbisPlayer builds it when no plug-in handles DRM) against a licence server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class DrmLicenseCallbackTest {
    private val statuses = ArrayDeque<Int>()
    private val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = String(exchange.requestBody.readBytes())
            val headers = exchange.requestHeaders
            requests += "${exchange.requestURI} ${headers.getFirst("Content-Type")} ${headers.getFirst("SOAPAction")} $body"
            val status = statuses.removeFirstOrNull() ?: 200
            val reply = (if (status == 200) "licence for $body" else "refused").toByteArray()
            exchange.sendResponseHeaders(status, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val settings = AppSettings.getInstance()
    private val keys = listOf("WV_LICACQ_SERVER_URL", "LICACQ_SERVER_URL", "drm.config.retry", "drm.config.retry_count")

    @After
    fun tearDown() {
        server.stop(0)
        keys.forEach { settings.putString(it, null) }
    }

    private fun callback() = DrmLicenseCallback(DefaultHttpDataSource.Factory(), "app.origin")

    @Test
    fun widevineKeyRequestGoesToTheConfiguredLicenceServer() {
        settings.putString("WV_LICACQ_SERVER_URL", "$base/widevine")
        val licence = callback().executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest("challenge".toByteArray(), "$base/other"))
        assertEquals("licence for challenge", String(licence))
        assertEquals(listOf("/widevine application/octet-stream null challenge"), requests)
    }

    @Test
    fun playReadyKeyRequestIsSoapToTheRequestUrlWhenNoneIsConfigured() {
        val licence = callback().executeKeyRequest(C.PLAYREADY_UUID, ExoMediaDrm.KeyRequest("<soap/>".toByteArray(), "$base/playready"))
        assertEquals("licence for <soap/>", String(licence))
        assertEquals(
            "/playready text/xml; charset=utf-8 \"http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense\" <soap/>",
            requests.single(),
        )
    }

    @Test
    fun refusedKeyRequestCarriesTheHttpStatusAndUnavailableServerIsRetried() {
        settings.putString("WV_LICACQ_SERVER_URL", "$base/widevine")
        statuses += 403
        try {
            callback().executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest("a".toByteArray(), ""))
            fail("a refused licence must throw")
        } catch (e: MediaDrmCallbackException) {
            assertEquals(403, (e.cause as HttpDataSource.InvalidResponseCodeException).responseCode)
        }

        settings.putString("drm.config.retry", "true")
        settings.putString("drm.config.retry_count", "3")
        statuses += listOf(503, 408)
        assertEquals("licence for b", String(callback().executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest("b".toByteArray(), ""))))
        assertEquals(4, requests.size)
    }

    @Test
    fun widevineProvisioningPostsTheSignedRequestInTheUrl() {
        val response = callback().executeProvisionRequest(C.WIDEVINE_UUID, ExoMediaDrm.ProvisionRequest("signed".toByteArray(), "$base/provision?key=1"))
        assertEquals("licence for ", String(response))
        assertEquals("/provision?key=1&signedRequest=signed null null ", requests.single())

        statuses += 401
        try {
            callback().executeProvisionRequest(C.WIDEVINE_UUID, ExoMediaDrm.ProvisionRequest("x".toByteArray(), "$base/provision?key=1"))
            fail("a refused provisioning must throw")
        } catch (e: MediaDrmCallbackException) {
            assertTrue(e.cause!!.message!!.contains("401"))
            assertEquals(2, requests.size)
        }
    }
}
