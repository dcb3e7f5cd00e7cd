package jp.ne.jalraro.lemino.android.advertising_id

import loader.ClassInitializer
import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

object AdvertisingId {

    /**
     * Runs once, on first access to the object, before getAdvertisingId can be called.
     */
    init {
        ClassInitializer.onInitialize(AdvertisingId::class.java)
    }

    /**
     * Asks Google Play services for the id off the main thread; null when the service is missing or
     * fails, so callers must handle a missing id.
     */
    fun getAdvertisingId(context: Context): String? =
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(context).id
        } catch (e: Exception) {
            null
        }
}
