/*
 * Drives JavaPlugin through NativePluginAdapter against a LocalServer. Each test sets the Widevine
 * licence URL in the plug-in's configuration, lets the adapter pick the Widevine response and
 * posts a challenge under task 7. The key listener writes each outcome as one line of text. One
 * test checks that an unavailable server is retried; the other checks how an HTTP error and an
 * unreachable server become key errors.
 */
package ini.dcm.mediaplayer.plugin

import ini.dcm.mediaplayer.ibis.plugin.Plugin
import jp.ne.jalraro.lemino.android.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JavaPluginTest {
    private val server = LocalServer()
    /**
     * Each line reads "<task> ok <body>" or "<task> error <code> <reason>".
     */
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
    fun stop() = server.stop()

    /** As the player calls it: the plug-in picks the protection, then posts the challenge. */
    private fun requestLicence() {
        val config = plugin.configuration
        config.set("plugin.drm.widevine.license.url", "${server.base}/license")
        // edef8ba9-79d6-4ace-a3c8-27dcd51d21ed is the Widevine system id.
        val widevine = Plugin.KeyResponse("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed", ByteArray(0), null)
        val chosen = adapter.selectResponse(arrayOf(widevine))
        // Task 7 comes back in every reply.
        adapter.provideLicense(7, Plugin.KeyRequest(null, "challenge".toByteArray()), chosen)
    }

    @Test
    fun unavailableServerIsRetriedWhenRetriesAreOn() {
        plugin.configuration.set("drm.config.retry", "true")
        plugin.configuration.set("drm.config.retry_count", "3")
        // Two 503 answers are followed by a licence on the third request, three requests in all.
        server.statuses += listOf(503, 503)
        requestLicence()
        assertEquals(listOf("7 ok licence for challenge"), replies)
        assertEquals(3, server.requests.size)
    }

    @Test
    fun aServerErrorAndAnUnreachableServerGiveKeyErrors() {
        // Retries are not turned on, so the one 503 becomes a key error carrying that status and
        // the server's body.
        server.statuses += 503
        requestLicence()
        assertEquals(listOf("7 error 503 refused challenge"), replies)

        replies.clear()
        // With the server stopped the connection fails, and no HTTP status exists to report.
        server.stop()
        requestLicence()
        // The third field is the error code; here it is -1004 instead of an HTTP status.
        assertEquals(-1004, replies.single().split(" ")[2].toInt())
    }
}
