/*
 * Checks that a Dart log call with a level string and a message is written to the device log,
 * where Robolectric's ShadowLog captures it, and is answered with null. An unrecognised level
 * string is answered with INVALID_ARGUMENT.
 */
package jp.ne.jalraro.lemino.android.platform_logger

import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import jp.ne.jalraro.lemino.android.RecordingResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PlatformLoggerTest {
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication())

    init {
        PlatformLogger.register(engine)
    }

    private fun log(level: String) = RecordingResult().also {
        engine.dartExecutor.call(PlatformLogger.CHANNEL, "log", mapOf("logLevel" to level, "log" to "from dart"), it)
    }

    @Test
    fun dartLogReachesTheDeviceLog() {
        assertEquals(listOf(null), log("DOCOMO_LOG_LEVEL_WARNING").replies)
        // single requires exactly one captured entry carrying the message.
        val entry = ShadowLog.getLogs().single { it.msg == "from dart" }
        // The WARNING level string maps to Log.WARN.
        assertEquals(Log.WARN, entry.type)
    }

    @Test
    fun unknownLevelIsAnError() {
        assertEquals("INVALID_ARGUMENT", log("INFO").errorCode)
    }
}
