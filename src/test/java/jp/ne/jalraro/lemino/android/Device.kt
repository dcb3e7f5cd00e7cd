package jp.ne.jalraro.lemino.android

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaDrm
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.platform.PlatformView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers
import java.util.UUID

/** The parts of the device that Robolectric lacks, for the tests and the console start. */
object Device {
    /** Robolectric has no decoders: a pass-through H.264 and AAC one make the test content's tracks playable. */
    fun addDecoders() {
        val avc = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 36))
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
                MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline).map {
                MediaCodecInfo.CodecProfileLevel().apply { profile = it; level = MediaCodecInfo.CodecProfileLevel.AVCLevel4 }
            }.toTypedArray())
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        val aac = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1)).build()
        for ((name, capabilities) in listOf("avc.decoder" to avc, "aac.decoder" to aac)) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build())
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) })
        }
    }

    /** Online, as a connected device is: Robolectric's active network lacks the internet capability. */
    fun goOnline(context: Context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    /**
     * Creates a platform view through the engine's registry, as Flutter does when Dart asks for one, and shows it
     * in the activity's window, whose surfaces are then created; null when no factory has [viewType].
     */
    fun createView(activity: Activity, engine: FlutterEngine, viewType: String, id: Int, args: Any?): PlatformView? {
        val view = engine.platformViewRegistry.getFactory(viewType)?.create(activity, id, args) ?: return null
        activity.addContentView(view.view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        surfaces(view.view).forEach { holder -> holder.callbacks.toList().forEach { it.surfaceCreated(holder) } }
        return view
    }

    private fun surfaces(view: View): List<ShadowSurfaceView.FakeSurfaceHolder> = when (view) {
        is SurfaceView -> listOf(Shadow.extract<ShadowSurfaceView>(view).fakeSurfaceHolder)
        is ViewGroup -> (0 until view.childCount).flatMap { surfaces(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/** A SurfaceView whose holder gives a valid Surface, as the window gives one on a device (Robolectric's gives null). */
@Implements(SurfaceView::class)
class SurfaceViewWithSurface : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private val surface = Surface(SurfaceTexture(0))

        override fun getSurface() = surface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    override fun getFakeSurfaceHolder() = holder
}

/**
 * The device's Widevine module: its key request is computed from the init data, and the licence server's
 * answer becomes the key set id "keys for <answer>".
 */
@Implements(MediaDrm::class)
class LicenceMediaDrm {
    companion object {
        fun keyRequest(init: ByteArray?) = "key request for " + Base64.encodeToString(init ?: ByteArray(0), Base64.NO_WRAP)
    }

    @Implementation
    protected fun __constructor__(uuid: UUID) {}

    @Implementation
    protected fun openSession(): ByteArray = "session".toByteArray()

    @Implementation
    protected fun closeSession(sessionId: ByteArray) {}

    @Implementation
    protected fun getKeyRequest(scope: ByteArray, init: ByteArray?, mimeType: String?, keyType: Int, optional: HashMap<String, String>?): MediaDrm.KeyRequest {
        val request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest::class.java)
        ReflectionHelpers.setField(request, "mData", keyRequest(init).toByteArray())
        ReflectionHelpers.setField(request, "mDefaultUrl", "")
        return request
    }

    @Implementation
    protected fun provideKeyResponse(scope: ByteArray, response: ByteArray): ByteArray = "keys for ".toByteArray() + response

    @Implementation
    protected fun release() {}
}
