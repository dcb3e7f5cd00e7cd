package jp.ne.jalraro.lemino.android.deep_links

import android.app.Activity
import android.net.Uri
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class DeepLinksHandler {

    /**
     * Stays null until a channel is assigned, so every use must handle the case where none is set
     * yet.
     */
    private var channel: MethodChannel? = null

    /**
     * Activityのイベントでdeeplinkを検出した時の処理
     *
     * @param uri 外部アプリから飛んできたときの起動時のURI情報
     */
    fun getUri(uri: Uri) {
    }

    /**
     * flutter側のリスナーに伝える処理
     */
    private fun onUriResult(map: Map<String, String?>) {
    }

    /**
     * MethodChannelの設定
     */
    fun register(
        flutterEngine: FlutterEngine,
        activity: Activity
    ) {
    }

}
