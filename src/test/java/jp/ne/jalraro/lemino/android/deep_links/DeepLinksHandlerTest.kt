package jp.ne.jalraro.lemino.android.deep_links

import android.app.Activity
import android.net.Uri
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import jp.ne.jalraro.lemino.android.karte_popup_link.KartePopupLinkHandler
import jp.ne.jalraro.lemino.android.karte_push_link.KartePushLinkHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
    private val sent get() = engine.dartExecutor.sentToDart

    @Test
    fun deepLinkReachesDartAsItsParts() {
        val handler = DeepLinksHandler()
        handler.register(engine, activity)
        handler.getUri(Uri.parse("lemino://watch/content?id=9"))
        shadowOf(Looper.getMainLooper()).idle()

        val message = sent.single()
        assertEquals(DeepLinksHandler.CHANNEL, message.channel)
        assertEquals(DeepLinksHandler.METHOD_ON_URI, message.call.method)
        assertEquals(
            mapOf("url" to "lemino://watch/content?id=9", "scheme" to "lemino", "host" to "watch",
                "path" to "/content", "query" to "id=9"),
            message.call.arguments
        )
    }

    @Test
    fun linkBeforeRegisterIsDropped() {
        DeepLinksHandler().getUri(Uri.parse("lemino://watch"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sent.isEmpty())
    }

    @Test
    fun karteLinksReachDartWithTheirPayload() {
        KartePopupLinkHandler().also { it.register(engine, activity) }.getUri(Uri.parse("lemino-popup://open?campaign=a"))
        KartePushLinkHandler().also { it.register(engine, activity) }.getUri(Uri.parse("lemino-push://open?push=b"))

        assertEquals(listOf(KartePopupLinkHandler.CHANNEL, KartePushLinkHandler.CHANNEL), sent.map { it.channel })
        assertEquals(mapOf("campaign" to "a", "url" to "lemino-popup://open?campaign=a"), sent[0].call.arguments)
        assertEquals(mapOf("push" to "b", "url" to "lemino-push://open?push=b"), sent[1].call.arguments)
    }
}
