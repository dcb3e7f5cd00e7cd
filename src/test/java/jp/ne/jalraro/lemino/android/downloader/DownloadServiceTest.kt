package jp.ne.jalraro.lemino.android.downloader

import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val mpd = """<?xml version="1.0"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT4S" minBufferTime="PT2S">
 <Period id="0" start="PT0S">
  <AdaptationSet mimeType="video/mp4" contentType="video">
   <SegmentTemplate timescale="1000" duration="2000" startNumber="1" initialization="v/init.mp4" media="v/seg${'$'}Number${'$'}.m4s"/>
   <Representation id="v1" bandwidth="100000" codecs="avc1.42c01e" width="320" height="180"/>
  </AdaptationSet>
 </Period>
</MPD>"""
    private val gate = CountDownLatch(1)
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val events = mutableListOf<Pair<DLEvent, List<Any?>>>()
    private val dir = Files.createTempDirectory("dl").toFile()

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            if (path.startsWith("/slow/v/")) gate.await(10, TimeUnit.SECONDS)
            val body = when {
                path.endsWith(".mpd") && !path.contains("missing") -> mpd.toByteArray()
                path.contains("/v/") -> ("data of " + path.substringAfterLast('/')).toByteArray()
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun tearDown() {
        gate.countDown()
        server.stop(0)
        dir.deleteRecursively()
    }

    private fun startService(): DownloadService {
        val service = Robolectric.buildService(DownloadService::class.java).create().get()
        service.setDownloadListener(object : DownloadListener {
            override fun onDownloadEvent(event: DLEvent, cid: String, arg1: Any?, arg2: Any?, arg3: Any?) {
                assertEquals("c1", cid)
                events.add(event to listOf(arg1, arg2, arg3))
            }
        })
        return service
    }

    private fun command(service: DownloadService, action: String, mpdUrl: String? = null) {
        val intent = Intent(action).putExtra(DownloadService.EXTRA_CID, "c1")
            .putExtra(DownloadService.EXTRA_DIR_PATH, dir.path)
        mpdUrl?.let { intent.putExtra(DownloadService.EXTRA_MPD, it) }
        service.onStartCommand(intent, 0, 1)
    }

    private fun awaitEvent(event: DLEvent) {
        val deadline = System.currentTimeMillis() + 10000
        while (events.none { it.first == event } && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("no $event in $events", events.any { it.first == event })
    }

    @Test
    fun downloadsManifestAndSegmentsWithProgress() {
        val service = startService()
        command(service, DownloadService.ACTION_START_DOWNLOAD, "$base/c/manifest.mpd")
        awaitEvent(DLEvent.DOWNLOAD_COMPLETED)

        val manifest = events.first().second[0] as ManifestInfo
        assertEquals(DLEvent.MANIFEST_DOWNLOADED, events.first().first)
        assertEquals(listOf("$base/c/v/init.mp4", "$base/c/v/seg1.m4s", "$base/c/v/seg2.m4s"), manifest.chunkUrlList)
        assertEquals(listOf(0L, 0L, 2_000_000L), manifest.chunkTimeUsList)
        val progress = events.filter { it.first == DLEvent.SEGMENT_DOWNLOADED }.map { it.second }
        assertEquals(listOf(0, 1, 2), progress.map { it[2] })
        assertTrue(progress.all { it[1] == 3 })
        assertEquals(4_000_000L, progress.last()[0])
        assertEquals(DLEvent.DOWNLOAD_COMPLETED, events.last().first)
        assertEquals("data of seg2.m4s", File(dir, "v/seg2.m4s").readText())
        assertEquals(mpd, File(manifest.mpdPath).readText())

        // 追加チャンクは setChunkList で渡したリストのまま取得する
        events.clear()
        service.setChunkList("c1", dir.path, arrayListOf("$base/c/v/seg9.m4s"), arrayListOf("extra/seg9.m4s"), arrayListOf(2_000_000L))
        command(service, DownloadService.ACTION_START_CHUNK_DOWNLOAD)
        awaitEvent(DLEvent.DOWNLOAD_COMPLETED)
        assertEquals(listOf(DLEvent.SEGMENT_DOWNLOADED, DLEvent.DOWNLOAD_COMPLETED), events.map { it.first })
        assertEquals("data of seg9.m4s", File(dir, "extra/seg9.m4s").readText())
    }

    @Test
    fun stopCancelsRunningSegmentsAndDeletesPartialFiles() {
        val service = startService()
        command(service, DownloadService.ACTION_START_DOWNLOAD, "$base/slow/manifest.mpd")
        awaitEvent(DLEvent.MANIFEST_DOWNLOADED)
        command(service, DownloadService.ACTION_STOP_DOWNLOAD)
        gate.countDown()
        awaitEvent(DLEvent.DOWNLOAD_STOPPED)
        assertEquals(listOf(DLEvent.MANIFEST_DOWNLOADED, DLEvent.DOWNLOAD_STOPPED), events.map { it.first })
        assertFalse(File(dir, "v").listFiles().orEmpty().any())
    }

    @Test
    fun badManifestUrlReportsManifestFailure() {
        val service = startService()
        command(service, DownloadService.ACTION_START_DOWNLOAD, "$base/missing.mpd")
        awaitEvent(DLEvent.ERR_MANIFEST_FAILED)
        assertEquals(listOf(DLEvent.ERR_MANIFEST_FAILED), events.map { it.first })
    }
}
