package jp.ne.jalraro.lemino.android.ssl_checker

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.flutter.embedding.engine.FlutterEngine
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import jp.ne.jalraro.lemino.android.RecordingResult
import loader.StringLookup
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AccessDescription
import org.bouncycastle.asn1.x509.AuthorityInformationAccess
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.CRLReason
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder
import org.bouncycastle.cert.ocsp.CertificateStatus
import org.bouncycastle.cert.ocsp.OCSPReq
import org.bouncycastle.cert.ocsp.OCSPRespBuilder
import org.bouncycastle.cert.ocsp.RespID
import org.bouncycastle.cert.ocsp.RevokedStatus
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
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
    private val caKey = keyPair()
    private val ca = certificate("CN=Test CA", caKey, null)
    private var revoked = false
    private val servers = mutableListOf<HttpServer>()
    private val responder = server(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)) { body ->
        val id = OCSPReq(body).requestList[0].certID
        val status = if (revoked) RevokedStatus(Date(), CRLReason.keyCompromise) else CertificateStatus.GOOD
        val answer = BasicOCSPRespBuilder(RespID(X500Name("CN=Test CA"))).addResponse(id, status)
            .build(JcaContentSignerBuilder("SHA256withECDSA").build(caKey.private), null, Date())
        OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, answer).encoded
    }

    init {
        SslCheckerHandler().register(engine, RuntimeEnvironment.getApplication())
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", ca) }
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(trust) }.trustManagers
        HttpsURLConnection.setDefaultSSLSocketFactory(
            SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }.socketFactory
        )
    }

    @After
    fun stop() {
        servers.forEach { it.stop(0) }
        OcspCache.cacheExpireTime = 60_000L
    }

    @Test
    fun goodCertificatePasses() {
        assertEquals(true, verify(site("http://127.0.0.1:${responder.address.port}/")))
    }

    @Test
    fun revokedCertificateFails() {
        revoked = true
        assertEquals(false, verify(site("http://127.0.0.1:${responder.address.port}/")))
    }

    @Test
    fun unreachableResponderOrMalformedUrlFails() {
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(false, verify(site("http://127.0.0.1:$closedPort/")))
        assertEquals(false, verify("https://[bad"))
        val garbage = server(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)) { "not OCSP".toByteArray() }
        assertEquals(false, verify(site("http://127.0.0.1:${garbage.address.port}/")))
    }

    @Test
    fun cachedAnswerIsKeptUntilItExpires() {
        val url = site("http://127.0.0.1:${responder.address.port}/")
        OcspCache.cacheExpireTime = -1_000L
        assertEquals(true, verify(url))
        revoked = true
        assertEquals(false, verify(url)) // expired: asked again
        OcspCache.cacheExpireTime = 60_000L
        revoked = false
        assertEquals(true, verify(url))
        revoked = true
        assertEquals(true, verify(url)) // kept
    }

    private fun verify(url: String) = RecordingResult().also {
        engine.dartExecutor.call(StringLookup.get("34"), "verifySsl", mapOf("url" to url), it)
    }.await().replies.single()

    /** An HTTPS site on 127.0.0.1 whose certificate, issued by the test CA, names the given OCSP responder. */
    private fun site(ocspUrl: String): String {
        val key = keyPair()
        val leaf = certificate("CN=127.0.0.1", key, ocspUrl)
        val password = "test".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("site", key.private, password, arrayOf(leaf, ca))
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server(https) { "ok".toByteArray() }
        return "https://127.0.0.1:${https.address.port}/path"
    }

    private fun <T : HttpServer> server(server: T, answer: (ByteArray) -> ByteArray): T {
        server.createContext("/") { exchange ->
            val bytes = answer(exchange.requestBody.readBytes())
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        servers.add(server)
        return server
    }

    private fun keyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    /** Signed by the test CA; a CA certificate when ocspUrl is null, else a site certificate for 127.0.0.1. */
    private fun certificate(subject: String, key: KeyPair, ocspUrl: String?): X509Certificate {
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            X500Name("CN=Test CA"), BigInteger.valueOf(now), Date(now - 60_000), Date(now + 3_600_000),
            X500Name(subject), key.public
        )
        if (ocspUrl == null) {
            builder.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
        } else {
            builder.addExtension(Extension.subjectAlternativeName, false,
                GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1")))
            builder.addExtension(Extension.authorityInfoAccess, false,
                AuthorityInformationAccess(AccessDescription.id_ad_ocsp, GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)))
        }
        val signer = JcaContentSignerBuilder("SHA256withECDSA").build(caKey.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }
}
