/*
 * Checks that verifySsl, on the channel named by StringLookup key "34", accepts an HTTPS site on
 * loopback only when its certificate's OCSP responder reports it good. A revoked certificate, an
 * unreachable responder, a malformed URL or a non-OCSP reply all answer false. The default socket
 * factory is set to trust the TestCa so HttpsURLConnection can reach its sites.
 * OcspCache.cacheExpireTime is static, so each test that changes it relies on stop to restore
 * 60_000.
 */
package jp.ne.jalraro.lemino.android.ssl_checker

import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngine
import java.net.InetSocketAddress
import java.net.ServerSocket
import javax.net.ssl.HttpsURLConnection
import jp.ne.jalraro.lemino.android.RecordingResult
import jp.ne.jalraro.lemino.android.TestCa
import loader.StringLookup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The SSL check against an HTTPS site on 127.0.0.1 whose test CA answers OCSP on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SslCheckerHandlerTest {
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication())
    private val ca = TestCa()

    init {
        SslCheckerHandler().register(engine, RuntimeEnvironment.getApplication())
        // This changes the default for every HttpsURLConnection in the JVM, not only those of this
        // handler.
        HttpsURLConnection.setDefaultSSLSocketFactory(ca.trusting.socketFactory)
    }

    @After
    fun stop() {
        ca.close()
        OcspCache.cacheExpireTime = 60_000L
    }

    @Test
    fun goodCertificatePasses() {
        assertEquals(true, verify(site()))
    }

    @Test
    fun revokedCertificateFails() {
        ca.revoked = true
        assertEquals(false, verify(site()))
    }

    @Test
    fun unreachableResponderOrMalformedUrlFails() {
        // The port comes from a socket already closed by use, so nothing listens on it when the
        // check runs.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(false, verify(site("http://127.0.0.1:$closedPort/")))
        // The bracket opens an IPv6 host that never closes, so the URL cannot be parsed.
        assertEquals(false, verify("https://[bad"))
        val garbage = ca.serve(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)) { exchange ->
            exchange.sendResponseHeaders(200, 8)
            exchange.responseBody.use { it.write("not OCSP".toByteArray()) }
        }
        assertEquals(false, verify(site("http://127.0.0.1:${garbage.address.port}/")))
    }

    @Test
    fun cachedAnswerIsKeptUntilItExpires() {
        val url = site()
        // A negative lifetime makes every cached answer already expired, so the next check asks
        // the responder again.
        OcspCache.cacheExpireTime = -1_000L
        assertEquals(true, verify(url))
        ca.revoked = true
        assertEquals(false, verify(url)) // expired: asked again
        // With a 60 s lifetime, the answer fetched next is reused even after the responder starts
        // reporting revoked.
        OcspCache.cacheExpireTime = 60_000L
        ca.revoked = false
        assertEquals(true, verify(url))
        ca.revoked = true
        assertEquals(true, verify(url)) // kept
    }

    /**
     * await blocks until the handler replies, and single requires exactly one reply.
     */
    private fun verify(url: String) = RecordingResult().also {
        engine.dartExecutor.call(StringLookup.get("34"), "verifySsl", mapOf("url" to url), it)
    }.await().replies.single()

    /** An HTTPS site on 127.0.0.1 whose certificate names the given OCSP responder. */
    private fun site(ocspUrl: String = ca.ocspUrl) = "https://127.0.0.1:${ca.site(ocspUrl).address.port}/path"
}
