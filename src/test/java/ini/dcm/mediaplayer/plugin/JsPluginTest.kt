/*
 * A JDK HttpServer on a free port serves the init set-up, the authentication answer and, for every
 * other path, a minimal script; the URLs it returns are built from base, so they follow the port.
 * prepare() starts JsPlugin with a 2-second timeout and runs the main looper until the preparation
 * listener records a result. The tests then check the configuration, the plug-ins that were
 * created and the DRM systems on offer. They also feed QoE answers to the callback invoker, or
 * make the authentication fail.
 */
package ini.dcm.mediaplayer.plugin

import android.os.Handler
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** JsPlugin's preparation as MediaPlayerController runs it; the script engines (V8) start only with the session. */
@RunWith(RobolectricTestRunner::class)
class JsPluginTest {
    /**
     * This is a var so that a test can swap in a refusal before it prepares.
     */
    private var authReply = """{"auth": true, "token": "token-1"}"""
    /**
     * The Authorization header of each request to /auth.
     */
    private val authHeaders = mutableListOf<String?>()
    /**
     * Port 0 lets the system choose a free port.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/init" -> """{"authentication": {"provider": "$base/auth", "encryptedKeyProvider": "user-1"},
                    "plugins": [{"name": "qoe", "version": "1", "url": "$base/qoe.js", "param": {"serverUrl": "$base/qoe"}},
                                {"name": "drm", "version": "1", "url": "$base/drm.js",
                                 "param": {"systems": [{"uuid": "9a04f079-9840-4286-ab92-e65be0885f95", "priority": 1},
                                                       {"uuid": "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed", "priority": 2}]}}]}"""
                "/auth" -> authReply.also { authHeaders += exchange.requestHeaders.getFirst("Authorization") }
                else -> "var QOEPlugin = {};"
            }.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * This is read on each use, so the handler gets the bound port whenever it builds a reply.
     */
    private val base: String get() = "http://127.0.0.1:${server.address.port}"
    private val plugin = JsPlugin(RuntimeEnvironment.getApplication())
    private val results = mutableListOf<String>()

    @After
    fun stop() = server.stop(0)

    private fun prepare() {
        plugin.configuration.set("plugin.qoe.userInfo", "user")
        plugin.setOnErrorListener { }
        // The last argument is the preparation timeout, 2000 ms.
        plugin.prepare("$base/init", Handler(Looper.getMainLooper()), object : NativePlugin.PreparationListener {
            override fun onPrepared(info: String, result: Boolean) {
                results += "prepared $info $result"
            }

            override fun onPreparationError(error: Exception) {
                results += "error ${error.javaClass.simpleName}"
            }
        }, 2000L)
        // Up to 500 rounds of running the main looper with 10 ms pauses, about 5 s, stopping at
        // the first recorded result.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (results.isNotEmpty()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun preparationAppliesTheSetUpOnceAuthenticated() {
        prepare()
        // The first preparation reports the info key plugin.init.updated with true.
        assertEquals(listOf("prepared plugin.init.updated true"), results)
        // The header is HTTP Basic. Its decoded value starts with the encryptedKeyProvider and a
        // colon; only those 7 characters are checked.
        assertEquals("user-1:", String(android.util.Base64.decode(authHeaders.single()!!.removePrefix("Basic "), 0)).take(7))
        // The qoe plug-in's serverUrl parameter is copied to plugin.qoe.serverURL.
        assertEquals("$base/qoe", plugin.configuration.get("plugin.qoe.serverURL"))
        assertNotNull(plugin.qoePlugin)
        // The set-up names no network plug-in, so none is created.
        assertNull(plugin.networkPlugin)
        // The priority 2 system comes before the priority 1 system.
        assertEquals(listOf("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed", "9a04f079-9840-4286-ab92-e65be0885f95"),
            NativePluginAdapter(plugin).supportedUuids.map { it.toString() })
    }

    /** The qoe script's callbacks (__plugin_callbacks) reach the player's listeners, as IbisPlayer sets them. */
    @Test
    fun qoeScriptAnswersReachThePlayersListeners() {
        prepare()
        val events = mutableListOf<String>()
        plugin.setOnAlertListener { events += "alert $it" }
        plugin.setOnPreAlertListener { _, viewInfo, message -> events += "pre-alert ${viewInfo.properties} $message" }
        plugin.setScriptUpdateRequestListener { info -> events += "update ${info.items.map { "${it.name} ${it.version}" }}" }
        val invoker = plugin.PluginCallbackInvoker()
        // One QoE answer leads to two callbacks: the alert object goes to the alert listener,
        // written back as compact JSON, and the plugins list becomes an update request.
        invoker.invokeProvideQOEResponseMethod("""{"alert": {"level": 2}, "plugins": [{"name": "qoe", "version": "2", "url": "$base/qoe2.js"}]}""")
        // Show-alert requests go to the pre-alert listener with the parsed view properties and the
        // last argument as the message.
        invoker.invokeRequestShowAlertMethod("{}", """{"position": "top"}""", "utf-8")
        // A null properties string becomes an empty object, while a null message stays null.
        invoker.invokeRequestShowAlertMethod("{}", null, null)
        assertEquals(listOf("alert {\"level\":2}", "update [qoe 2]", "pre-alert {\"position\":\"top\"} utf-8", "pre-alert {} null"), events)
    }

    @Test
    fun refusedAuthenticationFailsThePreparation() {
        authReply = """{"auth": false}"""
        prepare()
        // An answer of "auth": false ends the preparation with AuthenticationFailureException, and
        // the test checks only the first result.
        assertEquals("error AuthenticationFailureException", results.first())
    }
}
