/*
 * Starts MainActivity under Robolectric and checks what it wires into its Flutter engine: the
 * channels and plugins it registers, lifecycle steps sent to Dart, deep links reaching the push
 * and popup handlers, a login result returning through the activity, and PiP entry answered by
 * ActivityHost. Firebase and ServiceHost are set up once per test instance in init. Each test
 * builds the activity with setup, which runs it through create, start and resume. Calls answered
 * asynchronously are awaited with RecordingResult.await while the main looper is driven.
 */
package jp.ne.jalraro.lemino.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.firebase.FirebaseApp
import it.valvanex.flutter_video_cast.FlutterVideoCastPlugin
import jp.ne.jalraro.lemino.android.advertising_id.AdvertisingIdHandler
import jp.ne.jalraro.lemino.android.apkdefender.CheckSecureDeviceHandler
import jp.ne.jalraro.lemino.android.apl_push.AplPushHandler
import jp.ne.jalraro.lemino.android.d_account_connect.DAccountConnectPlatformInterface
import jp.ne.jalraro.lemino.android.d_account_connect.startLoginSdkAfresh
import jp.ne.jalraro.lemino.android.device_setting.DeviceSettingHandler
import jp.ne.jalraro.lemino.android.fire_device_info.FireDeviceInfoHandler
import jp.ne.jalraro.lemino.android.force_update.CheckFingerPrintHandler
import jp.ne.jalraro.lemino.android.karte_popup_link.KartePopupLinkHandler
import jp.ne.jalraro.lemino.android.karte_push_link.KartePushLinkHandler
import jp.ne.jalraro.lemino.android.platform_logger.PlatformLogger
import jp.ne.jalraro.lemino.android.player.PlayerHandler
import jp.ne.jalraro.lemino.android.player.PlayerViewPlugin
import jp.ne.jalraro.lemino.android.user_agent.UserAgentPlatformInterface
import jp.ne.jalraro.lemino.android.uuid.UUIDPlatformInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    init {
        // As FirebaseInitProvider does at process start (Robolectric starts no providers).
        FirebaseApp.initializeApp(app)
        // Built only for what its construction does; the instance is not kept.
        ServiceHost(app)
    }

    /**
     * With a link, the intent becomes ACTION_VIEW with that URI as its data, as a deep link
     * arrives; without one, it is a plain explicit intent.
     */
    private fun launch(link: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).apply { link?.let { action = Intent.ACTION_VIEW; data = Uri.parse(it) } }).setup()

    @Test
    fun setupRegistersEveryChannelAndPlugin() {
        val controller = launch()
        val engine = controller.get().flutterEngine!!
        // The channels are compared as sorted sets, so order does not matter, but any handler
        // channel added or removed must be reflected in this list.
        assertEquals(sortedSetOf(DAccountConnectPlatformInterface.CHANNEL, "ThroughModeCheckerHandler", PlatformLogger.CHANNEL,
            "34", UserAgentPlatformInterface.CHANNEL, UUIDPlatformInterface.CHANNEL, AdvertisingIdHandler.CHANNEL,
            CheckSecureDeviceHandler.CHANNEL, CheckFingerPrintHandler.CHANNEL, "PLAYER_CHANNEL", "DOWNLOAD_CHANNEL",
            DeviceSettingHandler.CHANNEL, FireDeviceInfoHandler.CHANNEL, AplPushHandler.CHANNEL), engine.dartExecutor.channels.toSortedSet())
        assertTrue(engine.plugins.has(PlayerViewPlugin::class.java) && engine.plugins.has(FlutterVideoCastPlugin::class.java))
        // The lifecycle channel only sends: the next lifecycle step reaches Dart.
        controller.pause()
        // last takes the newest lifecycle message, so whatever was sent during setup does not
        // affect the check.
        assertEquals("on_pause", engine.dartExecutor.sentToDart.last { it.channel == "LIFECYCLE_CHANNEL" }.call.method)
    }

    @Test
    fun pushAndPopupLinksReachTheirHandlers() {
        val controller = launch("lemino-push://open?push=b")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("lemino-popup://open?campaign=a")))
        // Runs the work posted by both intents so their messages to Dart go out before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val sent = controller.get().flutterEngine!!.dartExecutor.sentToDart.filter { it.channel.contains("karte") }
        // The launch link is sent first and the new intent's link second, and only channels whose
        // names contain karte are kept.
        assertEquals(listOf(KartePushLinkHandler.CHANNEL, KartePopupLinkHandler.CHANNEL), sent.map { it.channel })
        // Each query parameter becomes a map entry, and url carries the whole link: push=b gives
        // push to b plus the full URI.
        assertEquals(mapOf("push" to "b", "url" to "lemino-push://open?push=b"), sent[0].call.arguments)
        assertEquals(mapOf("campaign" to "a", "url" to "lemino-popup://open?campaign=a"), sent[1].call.arguments)
    }

    @Test
    fun loginResultOfRequest1000ReachesTheLoginWrapper() {
        // Called before the activity is launched.
        startLoginSdkAfresh()
        val controller = launch()
        // ActivityHost launches the screen that getAuthCode starts and returns its result to
        // MainActivity.
        val activities = ActivityHost(controller)
        val result = RecordingResult()
        controller.get().flutterEngine!!.dartExecutor.call(DAccountConnectPlatformInterface.CHANNEL, "getAuthCode",
            mapOf("redirectUri" to "https://app.example/cb", "scope" to "openid"), result)
        // The SDK's screen, started for request 1000, turns the missing client id down; its result comes back
        // through MainActivity.onActivityResult.
        assertEquals(listOf<Any?>(-1), result.await { activities.deliver { } }.replies)
    }

    @Test
    fun pipEnterOnAPausedPlayerIsAnsweredBySystemAndReachesDart() {
        // Without these decoders, Robolectric could not play the test stream's tracks.
        Device.addDecoders()
        // The server serves class-path files under /player, so stream.mpd is read from
        // /player/stream.mpd.
        val server = LocalServer("/player")
        val controller = launch()
        val activities = ActivityHost(controller)
        val dart = controller.get().flutterEngine!!.dartExecutor
        val looper = shadowOf(Looper.getMainLooper())
        // Each call waits for its answer, idling the looper in 10 ms steps; after 20 s it returns
        // without one, and the replies are not asserted.
        fun call(method: String, arguments: Any? = null) =
            RecordingResult().also { dart.call("PLAYER_CHANNEL", method, arguments, it) }.await { looper.idleFor(Duration.ofMillis(10)) }
        try {
            // The steps leave a paused player with the PiP setting on before the enter request is
            // made.
            call("METHOD_OPEN", mapOf("PARAM_URI" to "${server.base}/stream.mpd"))
            call("METHOD_PLAY")
            call("METHOD_PAUSE")
            call("METHOD_PLAY_SETTINGS", mapOf("PARAM_PIP_SETTING" to true))
            call("METHOD_PIP_ENTER")
            // Runs the posted work of the enter request before ActivityHost compares the PiP mode
            // with what it last saw.
            looper.idle()
            // The system's answer, then the call it leads to towards Dart.
            activities.deliver { }
            looper.idle()
            assertTrue(controller.get().isInPictureInPictureMode)
            // The filter spans every channel, so exactly one METHOD_PIP_ENTERED carrying true must
            // have been sent.
            assertEquals(listOf<Any?>(true), dart.sentToDart.filter { it.call.method == "METHOD_PIP_ENTERED" }.map { it.call.arguments })
        } finally {
            // These steps run in finally, so a failed assertion does not leave the player open,
            // the shared PlayerHandler instance unreleased or the server running.
            call("METHOD_CLOSE")
            PlayerHandler.getInstance().release()
            server.stop()
        }
    }
}
