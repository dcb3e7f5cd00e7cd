/*
 * Runs the download channel end to end against a loopback HttpServer that serves a two-segment
 * DASH manifest and segment bodies, with a LocalServer taking licence requests. Each test sends a
 * channel call with the fixed content id and temp download directory. It then polls with
 * awaitSent, which runs ServiceHost work and the main looper in turns until the handler sends the
 * awaited method to Dart. The gate latch holds segment requests under /slow/v/ so a cancel can
 * arrive mid-download, and tearDown opens it before stopping both servers. Outgoing calls pile up
 * in sentToDart for the whole test, so a second download in one test starts from a cleared list.
 */
package jp.ne.jalraro.lemino.android.downloader

import android.os.Looper
import android.util.Base64
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngine
import ini.dcm.mediaplayer.ibis.drm.OfflineLicenseUtil
import jp.ne.jalraro.lemino.android.LicenceMediaDrm
import jp.ne.jalraro.lemino.android.LocalServer
import jp.ne.jalraro.lemino.android.RecordingResult
import jp.ne.jalraro.lemino.android.ServiceHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The download channel as MainActivity.setup registers it, with DownloadService bound and started as Android
 * would. No MediaDrm runs under Robolectric: LicenceMediaDrm plays the device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LicenceMediaDrm::class])
class DownloadHandlerTest {
    /**
     * The same PSSH bytes go into the manifest and serve as the OfflineLicenseUtil lookup key, so
     * the licence test can find what the download stored.
     */
    private val pssh = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, "widevine init data".toByteArray())
    /**
     * A SegmentTemplate duration of 2000 at timescale 1000 gives 2 s segments, so PT4S yields seg1
     * and seg2 plus the init segment. ${'$'} keeps Kotlin from reading $Number$ as a template, and
     * relative URLs resolve against the manifest URL.
     */
    private val mpd = """<?xml version="1.0"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" xmlns:cenc="urn:mpeg:cenc:2013" type="static" mediaPresentationDuration="PT4S" minBufferTime="PT2S">
 <Period id="0" start="PT0S">
  <AdaptationSet mimeType="video/mp4" contentType="video">
   <ContentProtection schemeIdUri="urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"><cenc:pssh>${Base64.encodeToString(pssh, Base64.NO_WRAP)}</cenc:pssh></ContentProtection>
   <SegmentTemplate timescale="1000" duration="2000" startNumber="1" initialization="v/init.mp4" media="v/seg${'$'}Number${'$'}.m4s"/>
   <Representation id="v1" bandwidth="100000" codecs="avc1.42c01e" width="320" height="180"/>
  </AdaptationSet>
 </Period>
</MPD>"""
    /**
     * The count is 1, so a single countDown frees every request waiting on it.
     */
    private val gate = CountDownLatch(1)
    private val licences = LocalServer()
    /**
     * Port 0 takes a free loopback port, and base reads the real one back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // Only segments under /slow/ wait on the gate; the slow manifest is served at once, so
            // the download reaches its segment phase first.
            if (path.startsWith("/slow/v/")) gate.await(10, TimeUnit.SECONDS)
            val body = when {
                // Any .mpd path without "missing" gets the manifest, so /c/ and /slow/ share it
                // while /missing.mpd falls through to 404.
                path.endsWith(".mpd") && !path.contains("missing") -> mpd.toByteArray()
                // A body names its file, e.g. /c/v/seg2.m4s gives "data of seg2.m4s", which the
                // tests compare with the saved file.
                path.contains("/v/") -> ("data of " + path.substringAfterLast('/')).toByteArray()
                else -> null
            }
            // A length of -1 tells HttpExchange there is no body, which is what the 404 sends.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val dir = Files.createTempDirectory("dl").toFile()
    private val app = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(app)
    private val services = ServiceHost(app)
    /**
     * This is a getter, so each read filters the list as it stands now.
     */
    private val sent get() = engine.dartExecutor.sentToDart.filter { it.channel == "DOWNLOAD_CHANNEL" }

    init {
        DownloadHandler().register(engine, app)
        // Runs work that registration posts to the main looper before any test calls the channel.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        // Frees server threads still held by the gate, even when a test failed before opening it.
        gate.countDown()
        server.stop(0)
        licences.stop()
        dir.deleteRecursively()
    }

    /**
     * Map.plus lets args override the fixed content id and directory. The handler must answer null
     * exactly once before the service work is delivered.
     */
    private fun call(method: String, args: Map<String, Any?>) = RecordingResult().also {
        engine.dartExecutor.call("DOWNLOAD_CHANNEL", method, mapOf("PARAM_CID" to "c1", "PARAM_DL_PATH" to dir.path) + args, it)
        assertEquals(listOf(null), it.replies)
        services.deliver()
    }

    /** Runs the main looper and the services until the app sends [method] to Dart; gives its arguments. */
    private fun awaitSent(method: String): Map<*, *> {
        // Returns the last matching call within 10 s. An entry left over from earlier would match
        // at once, so callers clear the list between downloads.
        val deadline = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < deadline) {
            services.deliver()
            shadowOf(Looper.getMainLooper()).idle()
            sent.lastOrNull { it.call.method == method }?.let { return it.call.arguments as Map<*, *> }
            Thread.sleep(10)
        }
        throw AssertionError("no $method in ${sent.map { it.call.method }}")
    }

    @Test
    fun downloadReachesDartWithProgressAndCompletion() {
        call("DL_FUNC_START", mapOf("PARAM_MANIFEST_URL" to "$base/c/manifest.mpd"))
        // A completed download stops with code 3.
        assertEquals(3, awaitSent("DL_FUNC_DOWNLOAD_STOPPED")["PARAM_ERROR_CODE"])

        val manifest = sent.first { it.call.method == "DL_FUNC_MANIFEST_DOWNLOADED" }.call.arguments as Map<*, *>
        // The chunk URLs are the init segment plus both media segments, resolved against
        // /c/manifest.mpd.
        assertEquals(listOf("$base/c/v/init.mp4", "$base/c/v/seg1.m4s", "$base/c/v/seg2.m4s"), manifest["PARAM_CHUNK_URL"])
        assertEquals(mpd, File(manifest["PARAM_DL_PATH"] as String).readText())
        val progress = sent.filter { it.call.method == "DL_FUNC_SEGMENT_DOWNLOADED" }.map { (it.call.arguments as Map<*, *>)["PARAM_CHUNK_TIME"] }
        // Chunk times are start times in microseconds: 0 for init, 0 for seg1 and 2_000_000 for
        // seg2, which is 2000 over timescale 1000.
        assertEquals(listOf(0L, 0L, 2_000_000L), manifest["PARAM_CHUNK_TIME"])
        assertEquals(3, progress.size)
        // One progress event arrives per chunk, and the last reports 4_000_000, the end of seg2 at
        // 2 s + 2 s.
        assertEquals(4_000_000L, progress.last())
        assertEquals("data of seg2.m4s", File(dir, "v/seg2.m4s").readText())

        // 追加チャンク: URL・保存先・再生時間のリストで取得する
        engine.dartExecutor.sentToDart.clear()
        // The lists run in parallel: one URL, one path relative to the download directory, and one
        // duration in microseconds, which comes back as the chunk time.
        call("DL_FUNC_CHUNK_START", mapOf("PARAM_CHUNK_URL" to listOf("$base/c/v/seg9.m4s"),
            "PARAM_CHUNK_PATH" to listOf("extra/seg9.m4s"), "PARAM_CHUNK_DUR" to listOf(2_000_000)))
        assertEquals(3, awaitSent("DL_FUNC_DOWNLOAD_STOPPED")["PARAM_ERROR_CODE"])
        assertEquals(2_000_000L, awaitSent("DL_FUNC_SEGMENT_DOWNLOADED")["PARAM_CHUNK_TIME"])
        assertEquals("data of seg9.m4s", File(dir, "extra/seg9.m4s").readText())
    }

    @Test
    fun offlineLicenceIsAcquiredWithTheAssertionAndRemoved() {
        // The assertion is set before the start, so the licence request made during the download
        // carries it in the AcquireLicenseAssertion header.
        call("DL_FUNC_UPDATE_ASSERTION", mapOf("PARAM_ASSERTION" to "token-1"))
        call("DL_FUNC_START", mapOf("PARAM_MANIFEST_URL" to "$base/c/manifest.mpd", "PARAM_LICENSE_URL" to "${licences.base}/license"))
        assertEquals(0, awaitSent("DL_FUNC_ON_LICENSE_ACQUIRED")["PARAM_ERROR_CODE"])
        assertEquals("token-1", licences.requests.single().headers.getFirst("AcquireLicenseAssertion"))
        // The stored licence must equal bytes built from LicenceMediaDrm's key request for this
        // PSSH, which ties the stored data to the manifest's init data.
        assertArrayEquals("keys for licence for ${LicenceMediaDrm.keyRequest(pssh)}".toByteArray(), OfflineLicenseUtil(app).getStoredLicense(pssh))

        call("DL_FUNC_REMOVE_LICENSE", mapOf("PARAM_MANIFEST_URL" to "$base/c/manifest.mpd"))
        // Removing by manifest URL leaves nothing stored under the PSSH.
        assertNull(OfflineLicenseUtil(app).getStoredLicense(pssh))
    }

    @Test
    fun cancelStopsTheDownloadAndDropsPartialFiles() {
        call("DL_FUNC_START", mapOf("PARAM_MANIFEST_URL" to "$base/slow/manifest.mpd"))
        // Waiting for the manifest event puts the cancel inside the held segment fetches.
        awaitSent("DL_FUNC_MANIFEST_DOWNLOADED")
        call("DL_FUNC_CANCEL", emptyMap())
        // Opens the gate after the cancel so the held requests finish and the stop event can
        // arrive.
        gate.countDown()
        // A cancelled download stops with code 4.
        assertEquals(4, awaitSent("DL_FUNC_DOWNLOAD_STOPPED")["PARAM_ERROR_CODE"])
        // orEmpty covers listFiles returning null when v was never created or was removed.
        assertFalse(File(dir, "v").listFiles().orEmpty().any())
    }

    @Test
    fun badManifestUrlReachesDartAsManifestError() {
        call("DL_FUNC_START", mapOf("PARAM_MANIFEST_URL" to "$base/missing.mpd"))
        // The 404 for missing.mpd reaches Dart as the string form of ERR_MANIFEST_FAILED's value.
        assertEquals(DLEvent.ERR_MANIFEST_FAILED.value.toString(), awaitSent("DL_FUNC_DOWNLOAD_ERROR")["PARAM_ERROR_CODE"])
    }
}
