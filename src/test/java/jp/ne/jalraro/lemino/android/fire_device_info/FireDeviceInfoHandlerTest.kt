/*
 * Checks that the device-info channel answers isFireOS from the package manager's system feature
 * named by StringLookup key "featureFireOS", and that any other method is reported as not
 * implemented.
 */
package jp.ne.jalraro.lemino.android.fire_device_info

import io.flutter.embedding.engine.FlutterEngine
import jp.ne.jalraro.lemino.android.RecordingResult
import loader.StringLookup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FireDeviceInfoHandlerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(context)

    init {
        FireDeviceInfoHandler().register(engine, context)
    }

    private fun call(method: String) = RecordingResult().also {
        engine.dartExecutor.call(FireDeviceInfoHandler.CHANNEL, method, null, it)
    }

    @Test
    fun isFireOsFollowsTheSystemFeature() {
        // The first reply is taken before the feature is set. Joining both reply lists therefore
        // requires the handler to read the feature on each call, not once at registration.
        val plain = call("isFireOS").replies
        shadowOf(context.packageManager).setSystemFeature(StringLookup.get("featureFireOS"), true)
        assertEquals(listOf(false, true), plain + call("isFireOS").replies)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(call("getDeviceInfo").notImplemented)
    }
}
