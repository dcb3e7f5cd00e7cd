/*
 * Relays deep-link URIs from an Activity to Flutter over a MethodChannel. getUri splits the URI
 * into url, scheme, host, path and query entries and posts the work to the main looper.
 * onUriResult invokes METHOD_ON_URI with that map, and sends nothing until register has created
 * the channel.
 */
package jp.ne.jalraro.lemino.android.deep_links

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class DeepLinksHandler {

    private var channel: MethodChannel? = null

    /**
     * Activityのイベントでdeeplinkを検出した時の処理
     *
     * @param uri 外部アプリから飛んできたときの起動時のURI情報
     */
    fun getUri(uri: Uri) {
        // Any component the URI lacks, such as the host of an opaque URI, goes into the map as
        // null.
        val map = mapOf(
            "url" to uri.toString(),
            "scheme" to uri.scheme,
            "host" to uri.host,
            "path" to uri.path,
            "query" to uri.query,
        )
        Handler(Looper.getMainLooper()).post(UriRunnable(this, map))
    }

    /**
     * flutter側のリスナーに伝える処理
     */
    internal fun onUriResult(map: Map<String, String?>) {
        channel?.invokeMethod(METHOD_ON_URI, map)
    }

    /**
     * MethodChannelの設定
     */
    fun register(
        flutterEngine: FlutterEngine,
        activity: Activity
    ) {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
    }

    companion object {
        const val CHANNEL = "jp.ne.jalraro.lemino.android/deep_links"
        const val METHOD_ON_URI = "onUri"
    }
}
