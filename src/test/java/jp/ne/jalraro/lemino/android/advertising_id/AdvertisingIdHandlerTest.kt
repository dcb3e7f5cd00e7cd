/*
 * Tests the advertising-ID channel under Robolectric. A handler is registered on a FlutterEngine,
 * calls go through the Dart executor, and a RecordingResult captures the reply. Without Play
 * Services the ID comes back as an empty string, and an unknown method gets notImplemented.
 */
package jp.ne.jalraro.lemino.android.advertising_id

import io.flutter.embedding.engine.FlutterEngine
import jp.ne.jalraro.lemino.android.RecordingResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdvertisingIdHandlerTest {
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication())

    init {
        // Registered in init because JUnit builds a new instance per test, so each test gets a
        // fresh engine and handler.
        AdvertisingIdHandler().register(engine, RuntimeEnvironment.getApplication())
    }

    private fun call(method: String) = RecordingResult().also {
        engine.dartExecutor.call(AdvertisingIdHandler.CHANNEL, method, null, it)
    }

    @Test
    fun withoutPlayServicesTheIdIsEmpty() {
        // The reply is awaited before reading; a single empty string is expected.
        assertEquals(listOf(""), call("getAdvertisingId").await().replies)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(call("getAdId").notImplemented)
    }
}
