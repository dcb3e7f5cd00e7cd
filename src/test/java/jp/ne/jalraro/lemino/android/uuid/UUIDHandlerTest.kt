/*
 * Checks that obtainUUID replies with a random UUID string, and that an unknown method gets no
 * reply of any kind.
 */
package jp.ne.jalraro.lemino.android.uuid

import io.flutter.embedding.engine.FlutterEngine
import jp.ne.jalraro.lemino.android.RecordingResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class UUIDHandlerTest {
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication())

    init {
        UUIDHandler().register(engine)
    }

    private fun call(method: String) = RecordingResult().also {
        engine.dartExecutor.call(UUIDPlatformInterface.CHANNEL, method, null, it)
    }

    @Test
    fun obtainUuidRepliesARandomUuid() {
        val reply = call("obtainUUID").replies.single() as String
        // The reply must parse as a UUID of version 4, the random kind.
        assertEquals(4, UUID.fromString(reply).version())
    }

    @Test
    fun unknownMethodGetsNoReply() {
        assertFalse(call("obtainUuidTwice").answered)
    }
}
