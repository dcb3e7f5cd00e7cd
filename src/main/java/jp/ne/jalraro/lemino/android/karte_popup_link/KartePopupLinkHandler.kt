package jp.ne.jalraro.lemino.android.karte_popup_link

import android.app.Activity
import android.net.Uri
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Hands each lemino-popup link to the Dart side: the link and its query parameters (the payload) as a map.
 */
class KartePopupLinkHandler {

    private var channel: MethodChannel? = null

    fun getUri(uri: Uri) {
        val map = HashMap<String, String?>()
        for (name in uri.queryParameterNames) {
            map[name] = uri.getQueryParameter(name)
        }
        map["url"] = uri.toString()
        channel?.invokeMethod(METHOD_ON_URI, map)
    }

    fun register(flutterEngine: FlutterEngine, activity: Activity) {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
    }

    companion object {
        const val CHANNEL = "jp.ne.jalraro.lemino.android/karte_popup_link"
        const val METHOD_ON_URI = "onUri"
    }
}
