/*
 * Checks that obtainUserAgent writes a JSON file named FILE_NAME with osName, userAgent and
 * webViewUserAgent. The file goes into the documentDir argument, or into the directory
 * context.getDir("flutter", 0) returns when that argument is absent. An unknown method gets no
 * reply of any kind.
 */
package jp.ne.jalraro.lemino.android.user_agent

import io.flutter.embedding.engine.FlutterEngine
import jp.ne.jalraro.lemino.android.RecordingResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UserAgentHandlerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(context)

    init {
        UserAgentHandler().register(engine, context)
    }

    private fun call(method: String, args: Any?) = RecordingResult().also {
        engine.dartExecutor.call(UserAgentPlatformInterface.CHANNEL, method, args, it)
    }

    @Test
    fun obtainUserAgentWritesTheValuesIntoTheDocumentDir() {
        val dir = folder.root
        // userAgent must echo this http.agent system property, so the property is set before the
        // call.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)")
        assertEquals(listOf(null), call("obtainUserAgent", mapOf("documentDir" to dir.path)).replies)
        val json = JSONObject(File(dir, UserAgentPlatformInterface.FILE_NAME).readText())
        assertEquals("Android", json.getString("osName"))
        assertEquals("Dalvik/2.1.0 (Linux; U; Android 15)", json.getString("userAgent"))
        // Only a non-empty webViewUserAgent is required, since its exact text is not fixed here.
        assertTrue(json.getString("webViewUserAgent").isNotEmpty())
    }

    @Test
    fun withoutDocumentDirTheAppDocumentsDirIsUsed() {
        call("obtainUserAgent", emptyMap<String, String>())
        // The empty map omits documentDir, so the file must land in the directory getDir returns.
        assertTrue(File(context.getDir("flutter", 0), UserAgentPlatformInterface.FILE_NAME).exists())
    }

    @Test
    fun unknownMethodGetsNoReply() {
        // answered stays false: the handler neither replies nor marks the method as not
        // implemented.
        assertFalse(call("obtainUA", null).answered)
    }
}
