package jp.ne.jalraro.lemino.android.cast

import loader.ClassInitializer
import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider

class CastOptionsProvider : OptionsProvider {
    companion object {
        init {
            ClassInitializer.onInitialize(CastOptionsProvider::class.java)
        }
    }

    /**
     * Both bodies are native, ctx may be null, and both signatures allow a null return.
     */
    @Override
    external override fun getCastOptions(ctx: Context?): CastOptions?

    @Override
    external override fun getAdditionalSessionProviders(ctx: Context?): Nothing?
}
