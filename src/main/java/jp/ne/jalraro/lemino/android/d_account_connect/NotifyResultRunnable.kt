/*
 * Runnable carrying a DAccountConnectWrapper and a nullable Int result, both @JvmField, for its
 * run to report through the wrapper when executed.
 */
package jp.ne.jalraro.lemino.android.d_account_connect

import loader.ClassInitializer as NativeInitializer

class NotifyResultRunnable(@JvmField val wrapper: DAccountConnectWrapper, @JvmField val result: Int?) : Runnable {
    override fun run() = DAccountConnectWrapper.onResultCode(wrapper, result)

    companion object {
        init{NativeInitializer.onInitialize(NotifyResultRunnable::class.java)};

    }
}
