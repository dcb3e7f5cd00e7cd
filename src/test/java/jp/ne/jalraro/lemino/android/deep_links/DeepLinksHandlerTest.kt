/*
 * Checks that a deep link handed to the handler reaches Dart as one method call on the handler's
 * channel. The call's arguments are a map of the link's parts. The engine's Dart executor records
 * what was sent, and the test reads it after idling the main looper.
 */
package jp.ne.jalraro.lemino.android.deep_links

import android.app.Activity
import android.net.Uri
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinksHandlerTest {
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication())
    private val activity = Robolectric.buildActivity(Activity::class.java).get()

    @Test
    fun deepLinkReachesDartAsItsParts() {
        val handler = DeepLinksHandler()
        handler.register(engine, activity)
        // Calls getUri directly, as the activity would for an incoming link.
        handler.getUri(Uri.parse("lemino://watch/content?id=9"))
        // Runs any work getUri posted to the main looper before the sent messages are read.
        shadowOf(Looper.getMainLooper()).idle()

        // Exactly one message must have been sent.
        val message = engine.dartExecutor.sentToDart.single()
        assertEquals(DeepLinksHandler.CHANNEL, message.channel)
        assertEquals(DeepLinksHandler.METHOD_ON_URI, message.call.method)
        // The path keeps its leading slash ("/content"), and the query has no "?" ("id=9").
        assertEquals(
            mapOf("url" to "lemino://watch/content?id=9", "scheme" to "lemino", "host" to "watch",
                "path" to "/content", "query" to "id=9"),
            message.call.arguments
        )
    }
}
