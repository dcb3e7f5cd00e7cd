package jp.ne.jalraro.lemino.android

import io.flutter.plugin.common.MethodChannel

/** Keeps what a handler answered on a channel, as the Dart side would receive it. */
class RecordingResult : MethodChannel.Result {
    val replies = mutableListOf<Any?>()
    var errorCode: String? = null
    var notImplemented = false

    val answered: Boolean get() = replies.isNotEmpty() || errorCode != null || notImplemented

    override fun success(result: Any?) {
        replies.add(result)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        notImplemented = true
    }
}
