package jp.ne.jalraro.lemino.android.d_account_connect

import loader.ClassInitializer

// Task holding a wrapper and the result code to report through it.
class AuthCodeResultRunnable(
    @JvmField val wrapper: DAccountConnectWrapper,
    @JvmField val code: Int?
) : Runnable {

    companion object {
        init {
            ClassInitializer.onInitialize(AuthCodeResultRunnable::class.java)
        }
    }

    /**
     * Reports code, which may be null, through the wrapper.
     */
    override fun run() = DAccountConnectWrapper.onResultCode(wrapper, code)
}
