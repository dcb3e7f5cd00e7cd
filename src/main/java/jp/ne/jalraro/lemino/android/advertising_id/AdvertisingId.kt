package jp.ne.jalraro.lemino.android.advertising_id

import loader.ClassInitializer
import android.content.Context

object AdvertisingId {

    /**
     * Runs once, on first access to the object, before getAdvertisingId can be called.
     */
    init {
        ClassInitializer.onInitialize(AdvertisingId::class.java)
    }

    /**
     * The body is native and may return null, so callers must handle a missing id.
     */
    external fun getAdvertisingId(context: Context): String?
}
