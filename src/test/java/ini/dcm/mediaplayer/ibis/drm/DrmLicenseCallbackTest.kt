/*
 * Runs DrmLicenseCallback against a LocalServer that answers with "licence for " followed by the
 * request body, unless a status has been queued in its statuses list. Each test builds a fresh
 * callback, lets it make its requests, and then reads the server's recorded requests back.
 * tearDown stops the server and resets every setting the tests write, so no URL or retry option
 * carries over to the next test.
 */
package ini.dcm.mediaplayer.ibis.drm

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallbackException
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import ini.dcm.mediaplayer.AppSettings
import jp.ne.jalraro.lemino.android.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player's licence callback (IbisPlayer builds it when no plug-in handles DRM) against a licence server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class DrmLicenseCallbackTest {
    private val server = LocalServer()
    private val base = server.base
    private val settings = AppSettings.getInstance()
    /**
     * These are all the AppSettings keys the tests may write; tearDown sets each of them back to
     * null.
     */
    private val keys = listOf("WV_LICACQ_SERVER_URL", "LICACQ_SERVER_URL", "drm.config.retry", "drm.config.retry_count")

    @After
    fun tearDown() {
        server.stop()
        keys.forEach { settings.putString(it, null) }
    }

    private fun callback() = DrmLicenseCallback(DefaultHttpDataSource.Factory(), "app.origin")

    @Test
    fun playReadyKeyRequestIsSoapToTheRequestUrlWhenNoneIsConfigured() {
        // No licence URL is configured, so the PlayReady challenge goes to the URL carried by the
        // key request itself.
        val licence = callback().executeKeyRequest(C.PLAYREADY_UUID, ExoMediaDrm.KeyRequest("<soap/>".toByteArray(), "$base/playready"))
        assertEquals("licence for <soap/>", String(licence))
        val request = server.requests.single()
        // The server sees a SOAP request: a UTF-8 XML content type and the AcquireLicense
        // SOAPAction header.
        assertEquals(
            "/playready text/xml; charset=utf-8 \"http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense\"",
            "${request.uri} ${request.headers.getFirst("Content-Type")} ${request.headers.getFirst("SOAPAction")}",
        )
    }

    @Test
    fun anUnavailableServerIsRetried() {
        settings.putString("WV_LICACQ_SERVER_URL", "$base/widevine")
        settings.putString("drm.config.retry", "true")
        settings.putString("drm.config.retry_count", "3")
        // The first two requests get 503 and 408, and the third gets the licence, so three
        // attempts are made and the retry count of 3 covers them.
        server.statuses += listOf(503, 408)
        // The key request's URL is empty, so the Widevine URL from the settings is used.
        assertEquals("licence for b", String(callback().executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest("b".toByteArray(), ""))))
        assertEquals(3, server.requests.size)
    }

    @Test
    fun widevineProvisioningPostsTheSignedRequestInTheUrl() {
        val response = callback().executeProvisionRequest(C.WIDEVINE_UUID, ExoMediaDrm.ProvisionRequest("signed".toByteArray(), "$base/provision?key=1"))
        // The provision request's body is empty here, so the echoed reply is just "licence for ".
        assertEquals("licence for ", String(response))
        // The signed request travels as a signedRequest query parameter appended to the existing
        // query, and no Content-Type header is sent.
        assertEquals("/provision?key=1&signedRequest=signed null", server.requests.single().run { "$uri ${headers.getFirst("Content-Type")}" })

        // The next request is answered with 401.
        server.statuses += 401
        try {
            callback().executeProvisionRequest(C.WIDEVINE_UUID, ExoMediaDrm.ProvisionRequest("x".toByteArray(), "$base/provision?key=1"))
            fail("a refused provisioning must throw")
        } catch (e: MediaDrmCallbackException) {
            // The 401 status reaches the caller as the cause of MediaDrmCallbackException.
            assertTrue(e.cause!!.message!!.contains("401"))
            // The refused provisioning is sent once, so the server has seen two requests in all.
            assertEquals(2, server.requests.size)
        }
    }
}
