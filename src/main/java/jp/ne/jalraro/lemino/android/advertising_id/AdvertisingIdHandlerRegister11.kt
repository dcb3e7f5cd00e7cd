@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package jp.ne.jalraro.lemino.android.advertising_id

import loader.ClassInitializer
import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

// Coroutine started for a method call; keeps the context and the channel result it answers.
internal class AdvertisingIdHandlerRegister11(
    @JvmField internal val context: Context,
    @JvmField internal val methodChannelResult: MethodChannel.Result,
    continuation: Continuation<in AdvertisingIdHandlerRegister11>?
) : SuspendLambda(2, continuation as Continuation<Any?>?), Function2<Any?, Any?, Any?> {

    /**
     * Step counter read by invokeSuspend, starting at 0 before the first resume.
     */
    @JvmField
    internal var label: Int = 0

    companion object {
        init {
            ClassInitializer.onInitialize(AdvertisingIdHandlerRegister11::class.java)
        }

        @JvmStatic
        external fun `$r8$lambda$Fs1eot_v8Ey2UZkRq3c5utfzrPc`(result: MethodChannel.Result, value: String)

        @JvmStatic
        private external fun `invokeSuspend$lambda$0`(result: MethodChannel.Result, value: String)
    }

    /**
     * Builds a new instance for each start, because each run keeps its own state such as label.
     */
    external override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit>

    /**
     * This is the untyped entry point; the typed overload below takes a CoroutineScope.
     */
    external override fun invoke(scope: Any?, completion: Any?): Any?

    external fun invoke(scope: CoroutineScope, continuation: Continuation<*>): Any?

    public external override fun invokeSuspend(result: Result<Any?>): Any?
}
