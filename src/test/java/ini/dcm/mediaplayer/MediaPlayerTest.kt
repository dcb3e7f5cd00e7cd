package ini.dcm.mediaplayer

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.util.MimeTypes
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.net.InetSocketAddress
import java.time.Duration

/**
 * Playback through MediaPlayer as the player screen drives it: a 2 s clip (64x36 H.264 + mono AAC) as DASH, HLS
 * and MP4 from src/test/resources/media, served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class MediaPlayerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.path + " " + exchange.requestHeaders.getFirst("X-Token")
            val body = MediaPlayerTest::class.java.getResourceAsStream("/media" + exchange.requestURI.path)?.use { it.readBytes() }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val events = mutableListOf<String>()
    private val player = MediaPlayer().apply {
        setOnPreparedListener { events += "prepared" }
        setOnSeekCompleteListener { events += "seek complete" }
        setOnErrorListener { _, what, extra, _ -> events += "error $what $extra"; true }
        setOnTimedTextListener { _, text -> events += "text ${text.text}" }
    }

    /** Robolectric has no decoders: an H.264 and an AAC one, whose every output is 2048 zero bytes. */
    @Before
    fun addDecoders() {
        fun add(name: String, format: MediaFormat, profile: Int, colorFormats: IntArray?) {
            val level = CodecProfileLevel().apply { this.profile = profile; level = CodecProfileLevel.AVCLevel31 }
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setProfileLevels(arrayOf(level)).setColorFormats(colorFormats).build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build())
            // 2048 bytes are the 1024 mono 16-bit samples of an AAC frame.
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(4096, 2048) { _, output -> output.put(ByteArray(2048)) })
        }
        add("avc.decoder", MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 64, 36), CodecProfileLevel.AVCProfileBaseline,
            intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        add("aac.decoder", MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 22050, 1), CodecProfileLevel.AACObjectLC, null)
        MediaCodecUtil.clearDecoderInfoCache()
    }

    @After
    fun tearDown() {
        player.release()
        server.stop(0)
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    private fun await(what: String, condition: () -> Boolean) {
        repeat(1000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        throw AssertionError("no $what in $events")
    }

    private fun awaitEvent(event: String, times: Int = 1) = await(event) { events.count { it.startsWith(event) } >= times }

    private fun prepare(path: String) {
        player.setDataSource(context, Uri.parse(base + path), mapOf("X-Token" to "t1"))
        player.prepareAsync()
        awaitEvent("prepared")
    }

    @Test
    fun dashPlaysSeeksSelectsTracksAndShowsASideLoadedSubtitle() {
        prepare("/dash/manifest.mpd")
        assertEquals(2000, player.duration)
        val tracks = player.trackInfo
        assertEquals(listOf("video/avc", "audio/mp4a-latm"), tracks.map { it.mimeType })
        assertEquals(listOf(13824, 64, 36), tracks[0].representations[0].run { listOf(bitrate, width, height) })
        assertEquals(1, tracks[1].channelCount)

        player.start()
        assertTrue(player.isPlaying)
        await("playback") { player.currentPosition > 200 }
        player.pause()
        assertFalse(player.isPlaying)
        player.seekTo(500)
        awaitEvent("seek complete")
        assertEquals(500, player.currentPosition)
        player.selectTrack(0, intArrayOf(0))

        // The cue (0 to 1.5 s) shows at 500 ms; deselected and selected again, it shows again.
        player.addTimedTextSource(context, Uri.parse("$base/sub.vtt"), MediaPlayer.MEDIA_MIMETYPE_TEXT_WEBVTT)
        awaitEvent("text Hello")
        assertEquals(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, player.trackInfo[2].trackType)
        player.deselectTrack(2)
        player.selectTrack(2, null)
        awaitEvent("text Hello", 2)

        // setDataSource's headers went with the manifest and every segment.
        assertTrue(requests.filter { it.startsWith("/dash/") }.all { it.endsWith(" t1") })
        player.stop()
        assertFalse(player.isPlaying)
        player.reset()
        player.setDataSource(context, Uri.parse("$base/clip.mp4"))
    }

    @Test
    fun hlsIsPrepared() {
        prepare("/hls/index.m3u8")
        assertEquals(2000, player.duration)
    }

    /** A TTML file goes to the player itself, whose text renderer hands its cues on. */
    @Test
    fun mp4IsPreparedAndShowsASideLoadedTtmlCue() {
        player.setOnTimedTextCuesListener { _, cues -> events += "cues " + cues.joinToString { it.text } }
        player.setDataSource(context, Uri.parse("$base/clip.mp4"))
        player.addTimedTextSource(context, Uri.parse("$base/sub.ttml"), MediaPlayer.MEDIA_MIMETYPE_TEXT_TTML)
        player.prepareAsync()
        awaitEvent("prepared")
        assertEquals(2000, player.duration)
        player.start()
        awaitEvent("cues Hello")
    }
}
