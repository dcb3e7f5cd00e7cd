package ini.dcm.mediaplayer.plugin

import com.sun.net.httpserver.HttpServer
import ini.dcm.mediaplayer.PlayerConfiguration
import ini.dcm.mediaplayer.ibis.plugin.Plugin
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
    private val plugin = JavaPlugin(RuntimeEnvironment.getApplication())

    /** The player drives a plug-in through NativePluginAdapter, which calls the key listener with (task, code, reason). */
    private val adapter = NativePluginAdapter(plugin).apply {
        setKeyListener(object : Plugin.KeyListener {
            override fun onKeyResponse(taskId: Int, response: ByteArray) {
                replies += "$taskId ok ${String(response)}"
            }

            override fun onKeyError(taskId: Int, errorCode: Int, errorReason: String?) {
                replies += "$taskId error $errorCode $errorReason"
            }
        })
    }

    @After
    fun stop() = server.stop(0)

    /** As the player calls it: the plug-in picks the protection, then posts the challenge. */
    private fun requestLicence() {
        val config = plugin.configuration
        config.set("plugin.drm.widevine.license.url", "http://127.0.0.1:${server.address.port}/license")
        config.set("plugin.drm.widevine.license.customData", "assertion-1")
        val widevine = Plugin.KeyResponse("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed", ByteArray(0), null)
        val chosen = adapter.selectResponse(arrayOf(widevine))
        adapter.provideLicense(7, Plugin.KeyRequest(null, "challenge".toByteArray()), chosen)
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

    @Test
    fun pluginConfigurationReachesThePlayer() {
        plugin.configuration.set("MAX_BANDWIDTH", "3000000")
        assertEquals("3000000", adapter.configuration.rewrite("MAX_BANDWIDTH"))
        val playerConfiguration = PlayerConfiguration("js", 5000000, 1920, 1080, 0)
        playerConfiguration.put(PlayerConfiguration.KEY_ABR_ENABLED, "0")
        playerConfiguration.update(plugin.configuration)
        val options = playerConfiguration.playerOptions
        assertEquals(3000000, options.maxBandwidth)
        assertEquals(false, options.adaptiveEnabled)
    }
}
