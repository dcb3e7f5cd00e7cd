package ini.dcm.mediaplayer.ibis

import android.net.Uri
import android.os.Looper
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.sun.net.httpserver.HttpServer
import ini.dcm.mediaplayer.ibis.plugin.Plugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FormatSnifferTest {
    private val mpd = """<?xml version="1.0"?><MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static"><Period/></MPD>"""

    private fun sniff(path: String): Pair<String?, Exception?> {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = mpd.toByteArray()
            if (ex.requestURI.path == "/manifest") {
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body)
            } else ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        server.start()
        try {
            val uri = Uri.parse("http://127.0.0.1:${server.address.port}$path")
            var result: Pair<String?, Exception?>? = null
            FormatSniffer(RuntimeEnvironment.getApplication(), DefaultHttpDataSource.Factory().createDataSource(), DataSpec(uri))
                .sniff(object : FormatSniffer.SniffCallback {
                    override fun onSniffError(ex: Exception) { result = Pair(null, ex) }
                    override fun onSniffDone(mimeType: String?, info: SniffedManifest?, pluginInfo: Plugin.HttpRequest?, cacheable: Boolean) {
                        result = Pair(mimeType, null)
                    }
                }, null)
            val end = System.currentTimeMillis() + 10_000
            while (result == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); Thread.sleep(10)
            }
            return result!!
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun sniffsDashManifestServedLocally() {
        assertEquals("application/dash+xml", sniff("/manifest").first)
    }

    @Test
    fun missingManifestReportsErrorAfterRetries() {
        assertTrue(sniff("/missing").second is HttpDataSource.InvalidResponseCodeException)
    }
}
