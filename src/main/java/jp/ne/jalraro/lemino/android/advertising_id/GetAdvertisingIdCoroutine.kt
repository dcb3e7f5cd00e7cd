/*
 * Runs the advertising id lookup as a coroutine body that launch can start. launch calls invoke,
 * which copies this instance through create and runs the copy's single step in invokeSuspend. That
 * step blocks for the id on the dispatcher's thread. It then posts an AdvertisingIdResultRunnable
 * to the main looper, which calls onAdvertisingId to answer the channel result there.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package jp.ne.jalraro.lemino.android.advertising_id

import loader.ClassInitializer
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

// Coroutine started for a method call; keeps the context and the channel result it answers.
internal class GetAdvertisingIdCoroutine(
    @JvmField internal val appContext: Context,
    @JvmField internal val methodChannelResult: MethodChannel.Result,
    continuation: Continuation<in GetAdvertisingIdCoroutine>?
) : SuspendLambda(2, continuation as Continuation<Any?>?), Function2<Any?, Any?, Any?> {

    /**
     * Holds 0 until invokeSuspend has run and 1 after, so a second run on the same instance
     * throws.
     */
    @JvmField
    internal var label: Int = 0

    companion object {
        init {
            ClassInitializer.onInitialize(GetAdvertisingIdCoroutine::class.java)
        }

        @JvmStatic
        fun onAdvertisingId(result: MethodChannel.Result, value: String) =
            replyAdvertisingId(result, value)

        @JvmStatic
        private fun replyAdvertisingId(result: MethodChannel.Result, value: String) = result.success(value)
    }

    /**
     * value (the scope) is ignored; the copy starts at label 0 and carries the given completion.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        GetAdvertisingIdCoroutine(appContext, methodChannelResult, completion as Continuation<in GetAdvertisingIdCoroutine>)

    override fun invoke(scope: Any?, completion: Any?): Any? = invoke(scope as CoroutineScope, completion as Continuation<*>)

    fun invoke(scope: CoroutineScope, continuation: Continuation<*>): Any? =
        (create(scope, continuation) as GetAdvertisingIdCoroutine).invokeSuspend(Result.success(Unit))

    /**
     * One step: looks the id up here (off the main thread) and posts the reply, an empty string
     * when there is no id, to the main thread.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label != 0) throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        label = 1
        // Rethrows when the coroutine was resumed with a failure.
        result.getOrThrow()
        // A missing id becomes an empty string, so the Dart side gets a string and never null.
        val id = AdvertisingId.getAdvertisingId(appContext) ?: ""
        Handler(Looper.getMainLooper()).post(AdvertisingIdResultRunnable(methodChannelResult, id))
        return Unit
    }
}
