package jp.ne.jalraro.lemino.android

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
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
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * A test CA and its HTTPS sites on 127.0.0.1. Each site's certificate, issued by the CA, names an OCSP responder:
 * by default the CA's own on 127.0.0.1, which answers good, or revoked while [revoked] is set. [trusting] is a
 * client's context that trusts the CA; [close] stops every server.
 */
class TestCa : AutoCloseable {
    /**
     * A 256-bit EC key pair that signs every certificate the CA issues, itself included, and every
     * OCSP answer.
     */
    private val key = keyPair()
    private var serial = 0L
    /**
     * Self-issued: issuer and subject are both "CN=Test CA". Passing a null ocspUrl makes it a CA
     * certificate rather than a site one.
     */
    private val certificate = certificate("CN=Test CA", key, null)
    /**
     * Declared before ocspUrl, because that initialiser calls serve, which appends here.
     */
    private val servers = mutableListOf<HttpServer>()
    /**
     * Volatile because tests set it on their own thread while the OCSP handler reads it on the
     * server's thread.
     */
    @Volatile var revoked = false

    /**
     * Port 0 lets the OS pick a free port, and the URL is built from the port actually bound. The
     * handler answers only the first entry of the request, echoing its certID so the client can
     * match the answer. The answer has no certificate chain (null), so it must be checked against
     * the CA key itself. When revoked is set, the revocation time is the moment of the answer.
     */
    val ocspUrl = "http://127.0.0.1:${serve(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)) { exchange ->
        val id = OCSPReq(exchange.requestBody.readBytes()).requestList[0].certID
        val status = if (revoked) RevokedStatus(Date(), CRLReason.keyCompromise) else CertificateStatus.GOOD
        val answer = BasicOCSPRespBuilder(RespID(X500Name("CN=Test CA"))).addResponse(id, status)
            .build(JcaContentSignerBuilder("SHA256withECDSA").build(key.private), null, Date())
        val bytes = OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, answer).encoded
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }.address.port}/"

    /**
     * A client TLS context with no key managers and a trust store holding only the CA certificate.
     * Sites from this object verify against it; other servers do not.
     */
    val trusting: SSLContext = SSLContext.getInstance("TLS").apply {
        // load(null, null) creates an empty store, which must happen before any entry can be set.
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", certificate) }
        init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
    }

    /** An HTTPS site on 127.0.0.1 whose certificate names [ocspUrl]; [handler] (by default a plain 200) answers every path. */
    fun site(ocspUrl: String = this.ocspUrl, handler: HttpHandler = HttpHandler { it.sendResponseHeaders(200, -1); it.close() }): HttpsServer {
        // Each site gets its own key, so no two sites share a private key.
        val siteKey = keyPair()
        // Protects only the in-memory entry. The same array must be passed to
        // KeyManagerFactory.init below, or the key cannot be recovered.
        val password = "test".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            // The chain is the site certificate followed by the CA certificate, so the handshake
            // sends both. This call also takes the next serial.
            setKeyEntry("site", siteKey.private, password, arrayOf(certificate("CN=127.0.0.1", siteKey, ocspUrl), certificate))
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The server context has key managers only, so it presents the site chain.
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        return serve(https, handler)
    }

    /** Starts [server] with [handler] on every path, to be stopped by [close]. */
    fun <T : HttpServer> serve(server: T, handler: HttpHandler): T = server.apply {
        // A single context at "/" so the handler gets every path.
        createContext("/", handler)
        start()
        // Recorded after start, so close() stops it.
        servers.add(this)
    }

    /**
     * A delay of 0 stops each server at once, without waiting for open exchanges.
     */
    override fun close() = servers.forEach { it.stop(0) }

    private fun keyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    /** Signed by the CA; the CA's own certificate when ocspUrl is null, else a site certificate for 127.0.0.1. */
    private fun certificate(subject: String, subjectKey: KeyPair, ocspUrl: String?): X509Certificate {
        // Validity runs from now minus 60 s to now plus 3600 s, so a certificate is already valid
        // the moment it is used.
        val now = Instant.now()
        // The issuer name always equals the CA's subject, which is how a client links a site
        // certificate to the CA.
        val builder = JcaX509v3CertificateBuilder(X500Name("CN=Test CA"), BigInteger.valueOf(++serial),
            Date.from(now.minusSeconds(60)), Date.from(now.plusSeconds(3600)), X500Name(subject), subjectKey.public)
        if (ocspUrl == null) {
            // A critical basicConstraints with cA=true lets TLS clients accept this certificate as
            // an issuer.
            builder.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
        } else {
            builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1")))
            // Authority information access carries the OCSP URL, which is where a
            // revocation-checking client asks.
            builder.addExtension(Extension.authorityInfoAccess, false,
                AuthorityInformationAccess(AccessDescription.id_ad_ocsp, GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)))
        }
        // Every certificate is signed with the CA's key; for the CA certificate itself this makes
        // it self-signed.
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(key.private)))
    }
}
