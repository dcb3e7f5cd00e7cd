/*
 * Checks the device-setting channel against Robolectric's system settings. The auto-rotation
 * method reports the ACCELEROMETER_ROTATION value as a boolean, and unknown methods are not
 * implemented.
 */
package jp.ne.jalraro.lemino.android.device_setting

import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import jp.ne.jalraro.lemino.android.RecordingResult
import loader.StringLookup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceSettingHandlerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(context)

    init {
        // Registered in init, so each test instance gets a fresh engine and handler.
        DeviceSettingHandler().register(engine, context)
    }

    private fun call(method: String) = RecordingResult().also {
        engine.dartExecutor.call(DeviceSettingHandler.CHANNEL, method, null, it)
    }

    @Test
    fun autoRotationEnabledFollowsTheSystemSetting() {
        // The method name is taken from StringLookup under this key, not written out.
        val method = StringLookup.get("METHOD_AUTO_ROTATION_ENABLED")
        // A value of 1 is expected to give true, and 0 to give false.
        Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        val on = call(method).replies
        Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        // Both replies go into one assertion: true with rotation on, then false with it off.
        assertEquals(listOf(true, false), on + call(method).replies)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(call("autoRotation").notImplemented)
    }
}
