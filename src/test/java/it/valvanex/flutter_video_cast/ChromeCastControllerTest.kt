/*
 * Checks how the Cast controller behind the ChromeCastButton view answers when no session exists.
 * The plugin is added to a Robolectric FlutterEngine and view 7 is created through its factory.
 * Each test then sends method calls on the view's channel and compares the replies that a
 * RecordingResult kept.
 */
package it.valvanex.flutter_video_cast

import io.flutter.embedding.engine.FlutterEngine
import jp.ne.jalraro.lemino.android.RecordingResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** No Cast device and no Play services here, so there is never a current session. */
@RunWith(RobolectricTestRunner::class)
class ChromeCastControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(context)

    init {
        engine.plugins.add(FlutterVideoCastPlugin())
        // The view id, 7, is the number that the channel name in call ends with.
        engine.platformViewRegistry.getFactory("ChromeCastButton").create(context, 7, null)
    }

    /**
     * Each call gets a fresh RecordingResult, so its replies hold only that call's answers; the
     * method name is prefixed with chromeCast#.
     */
    private fun call(method: String, args: Any? = null) = RecordingResult().also {
        engine.dartExecutor.call("flutter_video_cast/chromeCast_7", "chromeCast#$method", args, it)
    }

    @Test
    fun commandsWithNoSessionAnswerNull() {
        for ((method, args) in listOf(
            "loadMedia" to mapOf("url" to "http://127.0.0.1/a.mp4"),
            "play" to null,
            "pause" to null,
            "seek" to mapOf("relative" to true, "interval" to 5.0),
            "stop" to null,
        )) {
            // The method name is the assertion message, so a failure tells which command answered
            // with something other than a single null.
            assertEquals(method, listOf<Any?>(null), call(method, args).replies)
        }
        assertEquals(listOf<Any?>(false), call("isConnected").replies)
    }

    @Test
    fun streamTimesWithNoSessionAnswerZero() {
        assertEquals(listOf<Any?>(0.0), call("getStreamDuration").replies)
        assertEquals(listOf<Any?>(0.0), call("getStreamPosition").replies)
    }
}
