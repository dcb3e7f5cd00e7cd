/*
 * Checks the secure-device channel by changing Robolectric's Build values between calls.
 * Release-keys tags give true; an emulator fingerprint or test-keys tags give false. Unknown
 * methods are not implemented.
 */
package jp.ne.jalraro.lemino.android.apkdefender

import io.flutter.embedding.engine.FlutterEngine
import jp.ne.jalraro.lemino.android.RecordingResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class CheckSecureDeviceHandlerTest {
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication())

    init {
        CheckSecureDeviceHandler().register(engine, RuntimeEnvironment.getApplication())
    }

    private fun call(method: String) = RecordingResult().also {
        engine.dartExecutor.call(CheckSecureDeviceHandler.CHANNEL, method, null, it)
    }

    @Test
    fun releaseDeviceIsSecure() {
        // Only the tags are set; other Build fields keep Robolectric's defaults.
        ShadowBuild.setTags("release-keys")
        assertEquals(listOf(true), call("isSecureDevice").replies)
    }

    @Test
    fun emulatorAndTestKeysAreNotSecure() {
        // An emulator-style fingerprint ending in dev-keys. Its reply is kept before the Build
        // values are reset.
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/AP3A/1:userdebug/dev-keys")
        val emulator = call("isSecureDevice").replies
        // Clears the fingerprint, so the second check sees only the test-keys tags.
        ShadowBuild.reset()
        ShadowBuild.setTags("test-keys")
        // Both replies go into one assertion, expecting false for each case.
        assertEquals(listOf(false, false), emulator + call("isSecureDevice").replies)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(call("isRooted").notImplemented)
    }
}
