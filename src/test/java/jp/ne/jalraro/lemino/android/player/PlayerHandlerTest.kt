/*
 * Drives the shared PlayerHandler through PLAYER_CHANNEL against DASH content that LocalServer
 * serves from loopback. It covers open, playback controls, ads, surfaces, errors, media keys and
 * state checks. The call helper blocks on idleUntil, advancing the main looper's clock until the
 * result is answered. PlayerCallback events are recorded as strings in callbacks in the order they
 * arrive. getInstance hands every test the same handler, so tearDown closes the player and
 * releases the handler before stopping the server.
 */
package jp.ne.jalraro.lemino.android.player

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.ViewGroup
import io.flutter.embedding.engine.FlutterEngine
import ini.dcm.mediaplayer.MediaClientAds
import jp.ne.jalraro.lemino.android.Device
import jp.ne.jalraro.lemino.android.LocalServer
import jp.ne.jalraro.lemino.android.RecordingResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The player channel as MainActivity.setup registers it, playing a 4 s DASH content (two video
 * representations, one audio track; src/test/resources/player) served from 127.0.0.1.
 * Hidden names (channel, methods, argument keys) are the StringLookup keys.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerHandlerTest {
    /**
     * LocalServer serves the /player resources, and base is its loopback URL.
     */
    private val server = LocalServer("/player")
    private val base = server.base

    init {
        // Properties and init blocks run in declaration order, so the decoders are added before
        // the engine and the handler are built.
        Device.addDecoders()
    }
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication())
    private val callbacks = mutableListOf<String>()
    private val handler = PlayerHandler.getInstance().apply {
        register(engine, RuntimeEnvironment.getApplication(), object : PlayerHandler.PlayerCallback {
            override fun openPlayer(title: String, body: String, imageUrl: String) { callbacks += "open $title" }
            override fun closePlayer(isInBackgroundPlay: Boolean) { callbacks += "close $isInBackgroundPlay" }
            // The picture-in-picture callbacks report success without recording anything.
            override fun enterPipMode() = true
            override fun leavePipMode() = true
            override fun enterBackgroundPlayback() { callbacks += "background" }
            override fun leaveBackgroundPlayback() { callbacks += "foreground" }
        })
    }

    @After
    fun tearDown() {
        call("METHOD_CLOSE")
        handler.release()
        server.stop()
    }

    /**
     * Each pass advances the looper clock 10 ms and sleeps 10 ms of real time, for at most 20 s. A
     * timeout does not fail here; the assertions that follow do. The last idle runs tasks already
     * due.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        // The player's own threads run on the clock that idleFor moves on.
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The helper returns only after the channel result is answered, so replies are ready to
     * assert.
     */
    private fun call(method: String, arguments: Any? = null) = RecordingResult().also {
        engine.dartExecutor.call("PLAYER_CHANNEL", method, arguments, it)
        idleUntil { it.answered }
    }

    /**
     * The filter matches on method name across all channels.
     */
    private fun sent(method: String) = engine.dartExecutor.sentToDart.filter { it.call.method == method }

    /**
     * The defaults are vod, title "clip" and high quality, and extra pairs override a default with
     * the same key.
     */
    private fun open(uri: String, vararg more: Pair<String, Any>) = call("METHOD_OPEN", mapOf("PARAM_URI" to uri,
        "PARAM_PLAYER_TYPE" to "vod", "PARAM_TITLE" to "clip", "PARAM_INITIAL_QUALITY" to MediaPlayerWrapper.QUALITY_MODE_HIGH) + more)

    @Test
    fun playsTheContentThroughTheChannel() {
        assertEquals(listOf(null), open("$base/stream.mpd").replies)
        // By the time open answers, exactly one prepared notification has gone to Dart.
        assertEquals(1, sent("NOTIFY_PLAYER_PREPARED").size)
        assertEquals(listOf("open clip"), callbacks)
        val controller = MediaPlayerController.getInstance()

        assertEquals(listOf(null), call("METHOD_PLAY").replies)
        assertEquals(MediaPlayerController.PlayerStatus.PLAYING, controller.playerStatus)
        // Playback must report a position before the pause, so the pause acts on a running player.
        idleUntil { sent("NOTIFY_PLAYING_POSITION").isNotEmpty() }
        assertEquals(listOf(null), call("METHOD_PAUSE").replies)
        assertEquals(false, controller.isPlaying())

        // The duration is in whole seconds, 4 for the 4 s content. The seek below uses the same
        // unit and expects position 2.
        assertEquals(listOf(4), call("METHOD_GET_DURATION").replies)
        // The count is taken before the seek so the wait below ends only on a notification sent
        // after it.
        val positions = sent("NOTIFY_PLAYING_POSITION").size
        assertEquals(listOf(null), call("METHOD_SEEK", 2).replies)
        idleUntil { sent("NOTIFY_PLAYING_POSITION").size > positions }
        assertEquals(2, sent("NOTIFY_PLAYING_POSITION").last().call.arguments)

        assertEquals(listOf(null), call("METHOD_SET_SPEED", 2).replies)
        assertEquals(listOf(null), call("METHOD_MUTE", true).replies)

        // The content has one audio track, a map holding its channelCount and the index that
        // METHOD_SET_AUDIO takes back.
        val audio = call("METHOD_GET_AUDIO").replies.single() as List<*>
        val track = audio.single() as Map<*, *>
        assertEquals(1, track["channelCount"])
        assertEquals(listOf(null), call("METHOD_SET_AUDIO", track["index"]).replies)
        assertEquals(listOf(null), call("METHOD_SELECT_REPRESENTATION", 30_000).replies)

        assertEquals(listOf(null), call("METHOD_STOP").replies)
        assertEquals(listOf(null), call("METHOD_CLOSE").replies)
        assertEquals(MediaPlayerController.PlayerStatus.CLOSED, controller.playerStatus)
        // A close outside background play passes false to closePlayer.
        assertEquals("close false", callbacks.last())
    }

    @Test
    fun anAdTagPlaysTheContentThroughTheAdsSource() {
        // The ads are drawn in the player view's layout; the stand-in ads loader serves no ads, so the
        // player answers the ad calls as with no ad playing, and an ad pause leaves the content playing.
        val view = PlayerViewFactory().create(RuntimeEnvironment.getApplication(), 5, null)
        // The id matches the view just created with id 5, so the player uses that view's layout.
        call("METHOD_UPDATE_VIEW_ID", mapOf("PARAM_VIEW_ID" to 5))
        assertEquals(listOf(null), open("$base/stream.mpd", "PARAM_AD_TAG_URI" to "$base/vast.xml").replies)
        call("METHOD_AD_SET_DISABLE_PLAYBACK", true)
        call("METHOD_PLAY")
        idleUntil { sent("NOTIFY_PLAYING_POSITION").isNotEmpty() }
        call("METHOD_AD_PAUSE")
        assertEquals(true, MediaPlayerController.getInstance().isPlaying())
        assertEquals(listOf(-1.0, "", emptyList<String>(), false, false), listOf("METHOD_AD_GET_DURATION",
            "METHOD_AD_GET_TRAFFICKING_PARAMETER", "METHOD_AD_GET_CUE_POINTS", "METHOD_AD_IS_SKIPPABLE",
            "METHOD_AD_IS_ACTIVE").map { call(it).replies.single() })
        // The flag reaches the MediaClientAds the player holds, from which its setAdsDisabled gets it.
        val ads = listOf("mediaPlayerWrapper", "player", "player", "mediaClientAds").fold<String, Any>(
            MediaPlayerController.getInstance()) { o, name -> o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) }
        // The fold reads four private fields in turn, from the controller to its MediaClientAds,
        // so renaming any of them breaks this lookup.
        assertEquals(true, (ads as MediaClientAds).disableAdsPlayback)
        call("METHOD_AD_SET_DISABLE_PLAYBACK", false)
        // Setting the flag back to false reaches the same MediaClientAds instance.
        assertEquals(false, ads.disableAdsPlayback)
        view.dispose()
    }

    /** The view that Dart asks for hands its surface to the open's player; once it is disposed, none is given. */
    @Test
    fun thePlayerViewGivesItsSurfaceToThePlayer() {
        // The plugin is added to the engine before Device.createView asks for the player surface
        // view type below.
        engine.plugins.add(PlayerViewPlugin())
        open("$base/stream.mpd")
        // The id is set to 3 before the view with id 3 exists; the surface is handed over when
        // that view is created.
        call("METHOD_UPDATE_VIEW_ID", mapOf("PARAM_VIEW_ID" to 3))
        val view = Device.createView(Robolectric.buildActivity(Activity::class.java).setup().get(), engine,
            "jp.ne.jalraro.lemino.android.player.player_surface_view", 3, null)!!
        val controller = MediaPlayerController.getInstance()
        val wrapper = controller.javaClass.getDeclaredField("mediaPlayerWrapper").apply { isAccessible = true }.get(controller)
        val display = wrapper.javaClass.getDeclaredField("surfaceHolder").apply { isAccessible = true }
        // The wrapper must hold the holder of the SurfaceView that is the platform view's first
        // child.
        assertSame(((view.view as ViewGroup).getChildAt(0) as SurfaceView).holder, display.get(wrapper))
        view.dispose()
        // Once the view is disposed, sending the same id again clears the wrapper's surface holder
        // to null.
        call("METHOD_UPDATE_VIEW_ID", mapOf("PARAM_VIEW_ID" to 3))
        assertNull(display.get(wrapper))
    }

    @Test
    fun aBadUriReachesDartAsTheErrorNotification() {
        // The missing manifest makes open fail with error code PM-99999.
        assertEquals("PM-99999", open("$base/missing.mpd").errorCode)
        // The exception parser's category (3) and its code for the HTTP status 404.
        val error = sent("NOTIFY_PLAYER_ERROR").single().call.arguments as Map<*, *>
        assertEquals(listOf(3, -101404), listOf(error["what"], error["extra"]))
        // A failed open sends no prepared notification.
        assertTrue(sent("NOTIFY_PLAYER_PREPARED").isEmpty())
    }

    @Test
    fun mediaKeysAndBackgroundPlaybackReachDartAndTheActivity() {
        open("$base/stream.mpd")
        // The volume key comes first, and exactly one status change with argument 2 must follow,
        // so the volume key must send none.
        handler.handleMediaButton(KeyEvent.KEYCODE_VOLUME_UP)
        handler.handleMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        idleUntil { sent("NOTIFY_CHANGE_PLAY_STATUS").isNotEmpty() }
        assertEquals(listOf(2), sent("NOTIFY_CHANGE_PLAY_STATUS").map { it.call.arguments })
        call("METHOD_BACKGROUND_PLAYBACK", true)
        call("METHOD_BACKGROUND_PLAYBACK", false)
        // Background playback on and off reach the activity callbacks in call order, after the
        // open.
        assertEquals(listOf("open clip", "background", "foreground"), callbacks)
    }

    @Test
    fun callsInTheWrongStateAnswerIllegalState() {
        // Closing first makes the open below start from a closed player.
        call("METHOD_CLOSE")
        open("$base/stream.mpd")
        // A second open while the first plays is refused.
        call("METHOD_PLAY")
        // A second open while the first is playing is refused with PG-40001.
        assertEquals("PG-40001", open("$base/stream.mpd").errorCode)
        assertTrue(call("METHOD_UNKNOWN").notImplemented)
    }
}
