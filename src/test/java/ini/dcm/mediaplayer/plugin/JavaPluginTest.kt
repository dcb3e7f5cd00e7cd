package ini.dcm.mediaplayer.plugin

import com.sun.net.httpserver.HttpServer
import ini.dcm.mediaplayer.plugin.NativePlugin.DRMPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class JavaPluginTest {
    private val statuses = ArrayDeque<Int>()
    private val assertions = mutableListOf<String?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/license") { exchange ->
            assertions += exchange.requestHeaders.getFirst("AcquireLicenseAssertion")
            exchange.requestBody.readBytes()
            val status = statuses.removeFirstOrNull() ?: 200
            val body = (if (status == 200) "licence" else "refused $status").toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val replies = mutableListOf<String>()
    private val plugin = JavaPlugin(RuntimeEnvironment.getApplication()).apply {
        drmPlugin.setCallback(object : DRMPlugin.Callback {
            override fun onKeyResponse(requestId: Int, response: ByteArray) {
                replies += "$requestId ok ${String(response)}"
            }

            override fun onKeyError(requestId: Int, errorCode: Int, errorMessage: String?) {
                replies += "$requestId error $errorCode $errorMessage"
            }
        })
    }

    @After
    fun stop() = server.stop(0)

    /** As the player calls it: the plug-in picks the protection, then posts the challenge. */
    private fun requestLicence(url: String = "http://127.0.0.1:${server.address.port}/license") {
        val config = plugin.configuration
        config.set("plugin.drm.widevine.license.url", url)
        config.set("plugin.drm.widevine.license.customData", "assertion-1")
        val widevine = DRMPlugin.ContentProtection().apply { uuid = "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed" }
        val chosen = plugin.drmPlugin.onKeyRequired(arrayOf(widevine))
        plugin.drmPlugin.onKeyRequest(7, DRMPlugin.KeyRequest().apply { message = "challenge".toByteArray() }, chosen)
    }

    @Test
    fun licenceRequestReturnsTheServersKey() {
        requestLicence()
        assertEquals(listOf("7 ok licence"), replies)
        assertEquals(listOf<String?>("assertion-1"), assertions)
    }

    @Test
    fun unavailableServerIsRetriedWhenRetriesAreOn() {
        plugin.configuration.set("drm.config.retry", "true")
        plugin.configuration.set("drm.config.retry_count", "3")
        statuses += listOf(503, 503)
        requestLicence()
        assertEquals(listOf("7 ok licence"), replies)
        assertEquals(3, assertions.size)
    }

    @Test
    fun refusalsAndUnreachableServersGiveKeyErrors() {
        plugin.configuration.set("drm.config.retry", "true")
        plugin.configuration.set("drm.config.retry_count", "3")
        statuses += 403
        requestLicence()
        assertEquals(listOf("7 error 403 refused 403"), replies)
        assertEquals(1, assertions.size)

        replies.clear()
        statuses += 503
        plugin.configuration.set("drm.config.retry", "false")
        requestLicence()
        assertEquals(listOf("7 error 503 refused 503"), replies)

        replies.clear()
        server.stop(0)
        requestLicence()
        assertEquals(-1004, replies.single().split(" ")[2].toInt())
    }
}
