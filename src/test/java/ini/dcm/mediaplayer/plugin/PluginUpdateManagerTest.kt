/*
 * Runs PluginUpdateManager on its own HandlerThread with a ContentCache, against a JDK HttpServer
 * that serves the init set-up and three script files, logs every requested path and answers 404 to
 * anything else. The callbacks turn each step into a string on a blocking queue, and next() waits
 * up to ten seconds for the next string. The tests therefore assert on the exact order of
 * authentication, preparation, script loads, per-script results and the final done. The logged
 * paths show which scripts were downloaded and which came from the cache.
 */
package ini.dcm.mediaplayer.plugin

import android.os.Handler
import android.os.HandlerThread
import com.sun.net.httpserver.HttpServer
import ini.dcm.mediaplayer.plugin.PluginScripts.ScriptSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The plug-in set-up and script cache as JsPlugin drives them: prepare, then updates the QoE server asks for. */
@RunWith(RobolectricTestRunner::class)
class PluginUpdateManagerTest {
    /**
     * Every requested path, in arrival order.
     */
    private val downloads = mutableListOf<String>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            downloads += path
            val body = when (path) {
                "/init" -> """{"authentication": {"provider": "$base/auth", "encryptedKeyProvider": "user-1"},
                    "plugins": [{"name": "qoe", "version": "1", "url": "$base/qoe1.js", "param": {"serverUrl": "$base/qoe", "maxRetries": 30}},
                                {"name": "drm", "version": "1", "url": "$base/drm1.js",
                                 "param": {"systems": [{"uuid": "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed", "priority": 2}]}}]}"""
                "/qoe1.js", "/qoe2.js", "/drm1.js" -> "// $path"
                else -> null
            }?.toByteArray()
            // For the JDK server a length of -1 means no response body, which is what the 404
            // sends.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        start()
    }
    private val base: String get() = "http://127.0.0.1:${server.address.port}"
    /**
     * The manager runs on this thread's looper; stop() quits it.
     */
    private val thread = HandlerThread("JsPlugin").apply { start() }
    /**
     * A blocking queue, because the callbacks run on the handler thread while the test waits on
     * its own thread.
     */
    private val events = LinkedBlockingQueue<String>()
    private val cache = ContentCache(RuntimeEnvironment.getApplication(), "NEO_SCRIPT_STABLE_1")

    private val listener = object : PluginUpdateManager.ScriptUpdateListener {
        override fun onScripts(scripts: List<ScriptSource>) = Unit
        // Returning true accepts the downloaded script.
        override fun onUpdatedScript(scriptName: String, content: String): Boolean {
            events += "loaded $scriptName $content"
            return true
        }
        override fun onScriptUpdateResult(scriptName: String, result: Boolean) {
            events += "result $scriptName $result"
        }
        override fun onScriptUpdateDone(scriptNames: Set<String>) {
            events += "done $scriptNames"
        }
        override fun onAsynchronousExecutionError(error: PluginException) = Unit
    }

    private val callback = object : PluginUpdateManager.PreparationCallback {
        override fun onAuthenticationInfo(encryptedKeyProvider: String, provider: String) {
            events += "auth $encryptedKeyProvider $provider"
        }
        override fun onAuthenticationInfoFailure(e: PluginException) {
            events += "no auth"
        }
        override fun onPrepared(updated: Boolean, pluginInitMessage: PluginInitializationMessage) {
            val qoe = pluginInitMessage.plugins["qoe"]!!.param as PluginInitializationMessage.Plugin.QoeConfig
            val drm = pluginInitMessage.plugins["drm"]!!.param as PluginInitializationMessage.Plugin.DrmConfig
            // Packs the updated flag, the QoE server URL, maxRetries and the first DRM system's
            // priority, e.g. "prepared true <base>/qoe 30 2".
            events += "prepared $updated ${qoe.serverUrl} ${qoe.maxRetries} ${drm.systems[0].priority}"
        }
        override fun onPreparationFailed(e: Exception) {
            events += "failed"
        }
    }

    @After
    fun stop() {
        server.stop(0)
        thread.quit()
    }

    /**
     * Returns null after ten seconds without an event, which makes the assertion fail.
     */
    private fun next() = events.poll(10, TimeUnit.SECONDS)

    private fun prepare(url: String = "$base/init") =
        PluginUpdateManager(cache, listener, callback, thread.looper).apply { prepare(url) }

    @Test
    fun scriptsAreDownloadedOnceThenTakenFromTheCache() {
        val first = prepare()
        assertEquals("auth user-1 $base/auth", next())
        // true because the scripts were newly downloaded.
        assertEquals("prepared true $base/qoe 30 2", next())
        assertEquals(listOf("qoe" to "// /qoe1.js", "drm" to "// /drm1.js"), first.scripts.map { it.name to it.content })

        val second = prepare()
        assertEquals("auth user-1 $base/auth", next())
        // The set-up is fetched again, but both scripts come from the cache, so the flag is false
        // and /init is the only new download.
        assertEquals("prepared false $base/qoe 30 2", next())
        assertEquals(listOf("/init", "/qoe1.js", "/drm1.js", "/init"), downloads)
        assertEquals(first.scripts.map { it.content }, second.scripts.map { it.content })
    }

    @Test
    fun updateLoadsNewerScriptsAndReportsEachResult() {
        val manager = prepare()
        // Skips the authentication and preparation events.
        next(); next()
        // qoe 2 is newer than the cached 1, drm 1 matches the cache, and network appears in no
        // set-up and its /network1.js gets a 404.
        val items = listOf("qoe" to "2", "drm" to "1", "network" to "1").map { (name, version) ->
            NativePlugin.PluginUpdateInfo.Item().apply {
                this.name = name
                this.version = version
                url = "$base/$name$version.js"
            }
        }
        manager.requestUpdate(NativePlugin.PluginUpdateInfo(items.toTypedArray()))
        // Only qoe is downloaded and loaded; drm, already at version 1, produces no event.
        assertEquals("loaded qoe // /qoe2.js", next())
        assertEquals("result qoe true", next())
        // The network download fails, so its result is false and it does not appear in the done
        // set.
        assertEquals("result network false", next())
        assertEquals("done [qoe]", next())
        // The cache now holds qoe at version 2.
        assertEquals("2", cache.get("qoe").version)
        assertEquals("// /qoe2.js", manager.scripts.first { it.name == "qoe" }.content)
    }

    /** The QoE server asks for an update while the preparation still downloads: it runs after the preparation. */
    @Test
    fun updateAskedDuringThePreparationRunsAfterIt() {
        // The gate blocks the handler thread, so the preparation and the update both queue behind
        // it, and countDown releases them in the order they were posted.
        val gate = CountDownLatch(1)
        Handler(thread.looper).post { gate.await(10, TimeUnit.SECONDS) }
        val manager = prepare()
        val item = NativePlugin.PluginUpdateInfo.Item().apply { name = "qoe"; version = "2"; url = "$base/qoe2.js" }
        manager.requestUpdate(NativePlugin.PluginUpdateInfo(arrayOf(item)))
        gate.countDown()
        // The authentication and preparation events arrive first, which shows the update waited
        // for them.
        next(); next()
        assertEquals("loaded qoe // /qoe2.js", next())
        assertEquals("result qoe true", next())
        assertEquals("done [qoe]", next())
        // qoe2.js is fetched only after the preparation's downloads.
        assertEquals(listOf("/init", "/qoe1.js", "/drm1.js", "/qoe2.js"), downloads)
    }

    @Test
    fun missingSetUpFailsThePreparation() {
        // /none gets a 404, so the first event is the failure, with no authentication event before
        // it.
        prepare("$base/none")
        assertEquals("failed", next())
    }
}
