/*
 * Robolectric tests of ConnectAuthTask following redirects over HTTPS on 127.0.0.1. A TestCa site
 * logs each request's path with its X-OTP header and answers 302 or 200 from the redirects map.
 * The first test feeds a token task's promise, backed by a fake ID manager service, into the
 * connect task; the second aims a redirect at a closed port. settle pumps the main looper until a
 * promise settles.
 */
package com.ixvano.android.openidsdk.auth

import android.content.ComponentName
import android.os.AsyncTask
import android.os.Looper
import com.ixvano.android.idmanager.IDimServiceAppCallbacks
import com.ixvano.android.idmanager.IDimServiceAppService
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.Collections
import javax.net.ssl.HttpsURLConnection
import jp.ne.jalraro.lemino.android.TestCa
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
    private val ca = TestCa()
    /** path to the Location it redirects to; a path not listed answers 200. */
    private val redirects = mutableMapOf<String, String>()
    /**
     * Synchronized because the site's handler adds from a server thread while the test reads it; a
     * request without X-OTP is logged as "path null".
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    private val site = ca.site { exchange ->
        val path = exchange.requestURI.path
        requests.add("$path ${exchange.requestHeaders.getFirst("X-OTP")}")
        redirects[path]?.let { exchange.responseHeaders.add("Location", it) }
        exchange.sendResponseHeaders(if (redirects[path] != null) 302 else 200, -1)
        exchange.close()
    }

    init {
        // Set in init, before any connection opens, so the connections that open creates trust the
        // test CA's site.
        HttpsURLConnection.setDefaultSSLSocketFactory(ca.trusting.socketFactory)
    }

    @After
    fun stop() = ca.close()

    private val base get() = "https://127.0.0.1:${site.address.port}"

    private fun open(path: String) = URL(base + path).openConnection() as HttpURLConnection

    @Test
    fun tokenFromTheIdManagerGoesOnTheFirstHopAndTheChainEndsAtItsFinalPage() {
        redirects["/start"] = "$base/a"
        redirects["/a"] = "$base/b"
        // The shadow application binds this stub when the token task binds the ID manager; its
        // one-time password "otp-1" is what the first hop must carry.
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

        // then(connect) hands the token task's result to the connect task, and settle waits for
        // the whole chain.
        val promise = settle(tokenTask.also { it.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) }.promise().then(connect))

        assertTrue(promise.isResolved && tokenTask.hasSuccess())
        // Only the first hop carries the token; the followed redirects go without it.
        assertEquals(listOf("/start otp-1", "/a null", "/b null"), requests)
        assertEquals("/b", connect.resultConnection.url.path)
        assertEquals(200, connect.resultConnection.responseCode)
        assertEquals(0, connect.detailCode)
    }

    @Test
    fun hopThatCannotBeCheckedEndsWithANetworkFailure() {
        // Binding port 0 and closing the socket at once leaves a port with nothing listening on
        // it.
        val closedPort = ServerSocket(0).use { it.localPort }
        redirects["/start"] = "https://127.0.0.1:$closedPort/a"
        val connect = ConnectAuthTask(app, open("/start"), null, "UA", 1000, 1000, null)

        var result: String? = "unset"
        // result starts non-null, so the assertNull below shows that done ran with null.
        settle(connect.pipeDone(null).done { result = it })

        assertNull(result)
        assertEquals(CheckResult.DETAIL_CODE_CONNECTION_FAIL_NETWORK, connect.detailCode)
        assertNull(connect.resultConnection)
        assertEquals(listOf("/start null"), requests)
    }

    private fun <D> settle(promise: Promise<D, Throwable, Int>): Promise<D, Throwable, Int> {
        // After 20 s a still-pending promise is returned as is, and the caller's assertions then
        // fail.
        val deadline = System.currentTimeMillis() + 20_000
        while (promise.isPending && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return promise
    }
}
