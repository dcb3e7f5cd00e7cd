package ini.dcm.mediaplayer.ibis

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.sun.net.httpserver.HttpServer
import ini.dcm.mediaplayer.plugin.JavaPlugin
import ini.dcm.mediaplayer.plugin.NativePluginAdapter
import ini.dcm.mediaplayer.plugin.UserPluginException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

/** The licence callback the session uses when a plug-in handles DRM: licences through the plug-in, provisioning to the server. */
@RunWith(RobolectricTestRunner::class)
class PluginDrmCallbackTest {
    private val statuses = ArrayDeque<Int>()
    private val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += "${exchange.requestURI} ${String(exchange.requestBody.readBytes())}"
            val status = statuses.removeFirstOrNull() ?: 200
            val body = (if (status == 200) "licence" else "refused $status").toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val plugin = JavaPlugin(RuntimeEnvironment.getApplication())
    private val callback = PluginDrmCallback(NativePluginAdapter(plugin), "app.origin")

    @After
    fun stop() = server.stop(0)

    @Test
    fun keyRequestIsAnsweredThroughThePluginAndARefusalCarriesTheStatus() {
        plugin.configuration.set("plugin.drm.widevine.license.url", "$base/license")
        val info = callback.executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest("challenge".toByteArray(), ""), "pssh".toByteArray())
        assertEquals("200 licence $base/license", "${info.statusCode} ${String(info.body)} ${info.url}")

        statuses += 403
        try {
            callback.executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest("challenge".toByteArray(), ""), null)
            fail("a refused licence must throw")
        } catch (e: UserPluginException) {
            assertEquals(403, e.errorCode)
        }
    }

    @Test
    fun widevineProvisioningSendsTheRequestInTheUrlAndRetriesAServerError() {
        statuses += 500
        val response = callback.executeProvisionRequest(C.WIDEVINE_UUID, ExoMediaDrm.ProvisionRequest("signed".toByteArray(), "$base/prov?k=1"))
        assertEquals("licence", String(response))
        assertEquals(listOf("/prov?k=1&signedRequest=signed ", "/prov?k=1&signedRequest=signed "), requests)
    }
}
