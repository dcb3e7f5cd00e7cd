package jp.ne.jalraro.lemino.android.d_account_connect

import loader.ClassInitializer

// Task holding a wrapper and the result code to report through it.
class DAccountConnectWrapperExternalSyntheticLambda0(
    @JvmField val wrapper: DAccountConnectWrapper,
    @JvmField val code: Int?
) : Runnable {

    companion object {
        init {
            ClassInitializer.onInitialize(DAccountConnectWrapperExternalSyntheticLambda0::class.java)
        }
    }

    /**
     * The body is native and reports code, which may be null, through the wrapper.
     */
    external override fun run()
}
