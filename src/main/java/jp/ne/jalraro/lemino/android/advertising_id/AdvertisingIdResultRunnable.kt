package jp.ne.jalraro.lemino.android.advertising_id

import loader.ClassInitializer
import io.flutter.plugin.common.MethodChannel

// Task holding a channel result and the string to hand back to it.
class AdvertisingIdResultRunnable(
    @JvmField val result: MethodChannel.Result,
    @JvmField val value: String
) : Runnable {

    companion object {
        init {
            ClassInitializer.onInitialize(AdvertisingIdResultRunnable::class.java)
        }
    }

    /**
     * The value is declared non-null, so passing null from Java fails the constructor's parameter
     * check.
     */
    override fun run() = GetAdvertisingIdCoroutine.onAdvertisingId(result, value)
}
