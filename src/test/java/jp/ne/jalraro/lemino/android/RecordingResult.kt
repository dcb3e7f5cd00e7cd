package jp.ne.jalraro.lemino.android

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import java.time.Instant

/** Keeps what a handler answered on a channel, as the Dart side would receive it. */
class RecordingResult : MethodChannel.Result {
    val replies = mutableListOf<Any?>()
    var errorCode: String? = null
    var notImplemented = false

    val answered: Boolean get() = replies.isNotEmpty() || errorCode != null || notImplemented

    /**
     * Runs the main looper (and [step] before each turn) until the handler has answered from its workers, or
     * 20 s have passed.
     */
    fun await(step: () -> Unit = {}) = apply {
        val deadline = Instant.now().plusSeconds(20)
        while (!answered && Instant.now() < deadline) {
            step()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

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
