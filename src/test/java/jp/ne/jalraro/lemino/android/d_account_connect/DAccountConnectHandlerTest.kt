package jp.ne.jalraro.lemino.android.d_account_connect

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.ixvano.android.openidconnectsdk.auth.AuthenticationActivity
import io.flutter.embedding.engine.FlutterEngine
import jp.ne.jalraro.lemino.android.GET_AUTH_CODE_REQUEST_CODE
import jp.ne.jalraro.lemino.android.RecordingResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DAccountConnectHandlerTest {
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication())
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        DAccountConnectHandler().register(engine, host)
    }

    private fun call(method: String, args: Any?) = RecordingResult().also {
        engine.dartExecutor.call(DAccountConnectPlatformInterface.CHANNEL, method, args, it)
    }

    /** The request the SDK started for result on the host, once its background flow-control step is done. */
    private fun startedForResult(): Intent {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(host).nextStartedActivityForResult?.let {
                assertEquals(GET_AUTH_CODE_REQUEST_CODE, it.requestCode)
                return it.intent
            }
            Thread.sleep(10)
        }
        throw AssertionError("getAuthCode started no activity")
    }

    @Test
    fun getAuthCodeWithoutClientIdRepliesTheSdkError() {
        val result = call("getAuthCode", mapOf("redirectUri" to "https://app.example/cb", "scope" to "openid"))
        val intent = startedForResult()
        assertEquals(AuthenticationActivity::class.java.name, intent.component?.className)
        val login = Robolectric.buildActivity(AuthenticationActivity::class.java, intent).create().get()
        assertTrue(login.isFinishing)
        // As MainActivity.onActivityResult does for request code 1000.
        DAccountConnectWrapper.instance.notifyResult(shadowOf(login).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any?>(-1), result.replies)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(call("getAuthCodes", null).notImplemented)
    }
}
