/*
 * Checks the fingerprint channel's input handling: checkFingerPrint with no fingerprint argument
 * fails with INVALID_ARGUMENT, and an unknown method answers not implemented.
 */
package jp.ne.jalraro.lemino.android.force_update

import io.flutter.embedding.engine.FlutterEngine
import jp.ne.jalraro.lemino.android.RecordingResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CheckFingerPrintHandlerTest {
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication())

    init {
        CheckFingerPrintHandler().register(engine, RuntimeEnvironment.getApplication())
    }

    private fun call(method: String, args: Any?) = RecordingResult().also {
        engine.dartExecutor.call(CheckFingerPrintHandler.CHANNEL, method, args, it)
    }

    @Test
    fun missingFingerprintIsAnError() {
        // An empty map, not null, takes the path where the arguments exist but lack the
        // fingerprint key.
        assertEquals("INVALID_ARGUMENT", call("checkFingerPrint", emptyMap<String, String>()).errorCode)
        assertTrue(call("check", null).notImplemented)
    }
}
