package com.ixvano.android.openidsdk.auth

import android.content.ComponentName
import android.os.AsyncTask
import android.os.Looper
import com.ixvano.android.idmanager.IDimServiceAppCallbacks
import com.ixvano.android.idmanager.IDimServiceAppService
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AccessDescription
import org.bouncycastle.asn1.x509.AuthorityInformationAccess
import org.bouncycastle.asn1.x509.BasicConstraints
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
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jdeferred.Promise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The redirect chain on an HTTPS site on 127.0.0.1 whose test CA answers OCSP on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ConnectAuthTaskTest {
    private val app = RuntimeEnvironment.getApplication()
    private val caKey = keyPair()
    private val ca = certificate("CN=Test CA", caKey, null)
    private val responder = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val site = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** path to the Location it redirects to; a path not listed answers 200. */
    private val redirects = mutableMapOf<String, String>()
    private val requests = Collections.synchronizedList(mutableListOf<String>())

    init {
        responder.createContext("/") { exchange ->
            val id = OCSPReq(exchange.requestBody.readBytes()).requestList[0].certID
            val answer = BasicOCSPRespBuilder(RespID(X500Name("CN=Test CA"))).addResponse(id, CertificateStatus.GOOD)
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(caKey.private), null, Date())
            val bytes = OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, answer).encoded
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        responder.start()
        val key = keyPair()
        val leaf = certificate("CN=127.0.0.1", key, "http://127.0.0.1:${responder.address.port}/")
        val password = "test".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("site", key.private, password, arrayOf(leaf, ca)) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
        site.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        site.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add("$path ${exchange.requestHeaders.getFirst("X-OTP")}")
            redirects[path]?.let { exchange.responseHeaders.add("Location", it) }
            exchange.sendResponseHeaders(if (redirects[path] != null) 302 else 200, -1)
            exchange.close()
        }
        site.start()
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", ca) }
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }.socketFactory)
    }

    @After
    fun stop() {
        site.stop(0)
        responder.stop(0)
    }

    private val base get() = "https://127.0.0.1:${site.address.port}"

    private fun open(path: String) = URL(base + path).openConnection() as HttpURLConnection

    @Test
    fun tokenFromTheIdManagerGoesOnTheFirstHopAndTheChainEndsAtItsFinalPage() {
        redirects["/start"] = "$base/a"
        redirects["/a"] = "$base/b"
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("com.ixvano.android.idmanager", "DimServiceAppService"),
            object : IDimServiceAppService.Stub() {
                override fun checkService(reqId: Int, serviceKey: String?, cb: IDimServiceAppCallbacks): Int {
                    cb.onCompleteCheckService(reqId, 1, null, "1.2")
                    return 0
                }
                override fun getOneTimePassword(reqId: Int, a: String?, serviceKey: String?, b: Int, c: String?, cb: IDimServiceAppCallbacks): Int {
                    cb.onCompleteGetOneTimePassword(reqId, 0, null, "otp-1", null)
                    return 0
                }
                override fun getIdStatus(reqId: Int, a: String?, b: String?, c: String?, cb: IDimServiceAppCallbacks) = -1
            })
        val tokenTask = RequestAuthTokenTask(app, "client-1", null, "https://app.example/cb", 1, 2)
        val connect = ConnectAuthTask(app, open("/start"), "X-OTP", "UA", 1000, 1000)

        val promise = settle(tokenTask.also { it.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) }.promise().then(connect))

        assertTrue(promise.isResolved && tokenTask.hasSuccess())
        assertEquals(listOf("/start otp-1", "/a null", "/b null"), requests)
        assertEquals("/b", connect.resultConnection.url.path)
        assertEquals(200, connect.resultConnection.responseCode)
        assertEquals(0, connect.detailCode)
    }

    @Test
    fun hopThatCannotBeCheckedEndsWithANetworkFailure() {
        val closedPort = ServerSocket(0).use { it.localPort }
        redirects["/start"] = "https://127.0.0.1:$closedPort/a"
        val connect = ConnectAuthTask(app, open("/start"), null, "UA", 1000, 1000, null)

        var result: String? = "unset"
        settle(connect.pipeDone(null).done { result = it })

        assertNull(result)
        assertEquals(CheckResult.DETAIL_CODE_CONNECTION_FAIL_NETWORK, connect.detailCode)
        assertNull(connect.resultConnection)
        assertEquals(listOf("/start null"), requests)
    }

    private fun <D> settle(promise: Promise<D, Throwable, Int>): Promise<D, Throwable, Int> {
        val deadline = System.currentTimeMillis() + 20_000
        while (promise.isPending && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return promise
    }

    private fun keyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    /** Signed by the test CA; a CA certificate when ocspUrl is null, else a site certificate for 127.0.0.1. */
    private fun certificate(subject: String, key: KeyPair, ocspUrl: String?): X509Certificate {
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(X500Name("CN=Test CA"), BigInteger.valueOf(now), Date(now - 60_000),
            Date(now + 3_600_000), X500Name(subject), key.public)
        if (ocspUrl == null) {
            builder.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
        } else {
            builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1")))
            builder.addExtension(Extension.authorityInfoAccess, false,
                AuthorityInformationAccess(AccessDescription.id_ad_ocsp, GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)))
        }
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(caKey.private)))
    }
}
