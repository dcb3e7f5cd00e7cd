package ini.dcm.mediaplayer

import android.net.Uri
import android.os.Looper
import android.os.Parcel
import jp.ne.jalraro.lemino.android.Device
import jp.ne.jalraro.lemino.android.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Playback through MediaPlayer as the player screen drives it: a 2 s clip (64x36 H.264 + mono AAC) as DASH, HLS
 * and MP4 from src/test/resources/media, served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class MediaPlayerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = LocalServer("/media")
    private val base = server.base
    private val events = mutableListOf<String>()
    private val player = MediaPlayer().apply {
        setOnPreparedListener { events += "prepared" }
        setOnErrorListener { _, what, extra, _ -> events += "error $what $extra"; true }
        setOnTimedTextListener { _, text -> events += "text ${text.text}" }
    }

    init {
        Device.addDecoders()
    }

    @After
    fun tearDown() {
        player.release()
        server.stop()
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
    fun dashTracksASideLoadedSubtitleAndTheRequestHeaders() {
        prepare("/dash/manifest.mpd")
        val tracks = player.trackInfo
        assertEquals(listOf("video/avc", "audio/mp4a-latm"), tracks.map { it.mimeType })
        assertEquals(listOf(13824, 64, 36), tracks[0].representations[0].run { listOf(bitrate, width, height) })

        // The cue (0 to 1.5 s) shows at the start; deselected and selected again, it shows again.
        player.addTimedTextSource(context, Uri.parse("$base/sub.vtt"), MediaPlayer.MEDIA_MIMETYPE_TEXT_WEBVTT)
        awaitEvent("text Hello")
        assertEquals(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, player.trackInfo[2].trackType)
        player.deselectTrack(2)
        player.selectTrack(2, null)
        awaitEvent("text Hello", 2)

        // setDataSource's headers went with the manifest and every segment.
        assertEquals(setOf("t1"), server.requests.filter { it.uri.startsWith("/dash/") }.map { it.headers.getFirst("X-Token") }.toSet())
        player.reset()
        player.setDataSource(context, Uri.parse("$base/clip.mp4"))
    }

    @Test
    fun hlsIsPrepared() {
        prepare("/hls/index.m3u8")
        assertEquals(2000, player.duration)
        // the date of the playhead, still at the start, not of the buffered end
        assertEquals(0L, player.currentDate.time)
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

    /** A clip played to its end is stopped and prepared again, as a replay does. */
    @Test
    fun aClipPlayedToItsEndIsPreparedAgainAfterStop() {
        player.setOnCompletionListener { events += "completed" }
        prepare("/clip.mp4")
        player.start()
        awaitEvent("completed")
        player.stop()
        player.prepareAsync()
        awaitEvent("prepared", 2)
    }

    /** A style block ends at its anchor entry, whose value and offset are not read again as keys. */
    @Test
    fun timedTextParcelIsReadPastAStyleAnchor() {
        val parcel = Parcel.obtain().apply {
            writeInt(101); writeInt(13); writeInt(1004); writeInt(3); writeFloat(0.5f); writeInt(1001); writeInt(5000)
        }
        assertEquals(5000, TimedText(parcel).endTime)
    }
}
