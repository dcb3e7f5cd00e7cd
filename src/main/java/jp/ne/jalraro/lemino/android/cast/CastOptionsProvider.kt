package jp.ne.jalraro.lemino.android.cast

import loader.ClassInitializer
import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.CastMediaControlIntent

class CastOptionsProvider : OptionsProvider {
    companion object {
        init {
            ClassInitializer.onInitialize(CastOptionsProvider::class.java)
        }
    }

    /**
     * ctx may be null, and both signatures allow a null return. The app's own receiver id is not
     * in this tree, so the sessions go to the default media receiver.
     */
    @Override
    override fun getCastOptions(ctx: Context?): CastOptions? {
        return CastOptions.Builder()
            .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
            .build()
    }

    /** Cast sessions are the only kind. */
    @Override
    override fun getAdditionalSessionProviders(ctx: Context?): Nothing? = null
}
