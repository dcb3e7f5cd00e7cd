package jp.ne.jalraro.lemino.android.d_account_connect

import android.net.Uri
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Date
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Local stand-in for the d-account sign-in server on 127.0.0.1 (https, self-signed): /authorize signs the
 * user in at once and redirects to redirect_uri with a new code and the request's state, or with
 * error=invalid_scope when the scope lacks "openid".
 */
class SignInServer : AutoCloseable {
    private val context: SSLContext
    private val server: HttpsServer
    val issuedCodes = mutableListOf<String>()

    init {
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val now = System.currentTimeMillis()
        val certificate = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(X500Name("CN=127.0.0.1"), BigInteger.valueOf(now), Date(now - 60_000),
                Date(now + 3_600_000), X500Name("CN=127.0.0.1"), key.public)
                .addExtension(Extension.subjectAlternativeName, false,
                    GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1")))
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(key.private))
        )
        val password = "test".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("server", key.private, password, arrayOf(certificate))
        }
        val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("server", certificate) }
        context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers,
                null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/authorize") { exchange ->
            val query = Uri.parse(exchange.requestURI.toString())
            val back = Uri.parse(query.getQueryParameter("redirect_uri")).buildUpon()
            if (query.getQueryParameter("scope")?.split(" ")?.contains("openid") == true) {
                back.appendQueryParameter("code", UUID.randomUUID().toString().also { issuedCodes.add(it) })
            } else {
                back.appendQueryParameter("error", "invalid_scope")
            }
            back.appendQueryParameter("state", query.getQueryParameter("state"))
            exchange.responseHeaders.add("Location", back.build().toString())
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
        }
        server.start()
    }

    val base get() = "https://127.0.0.1:${server.address.port}"

    /** What a browser that trusts this server does with [url]: the Location it is sent on to. */
    fun follow(url: String): String {
        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.sslSocketFactory = context.socketFactory
        connection.instanceFollowRedirects = false
        assert(connection.responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
        return connection.getHeaderField("Location")
    }

    override fun close() = server.stop(0)
}
