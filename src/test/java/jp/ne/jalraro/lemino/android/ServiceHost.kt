package jp.ne.jalraro.lemino.android

import android.app.Application
import android.app.Service
import android.content.ComponentName
import jp.ne.jalraro.lemino.android.downloader.DownloadService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays Android's part for the app's services under Robolectric, which only records bind and start
 * requests: a bind to DownloadService gets the service's own binder, and [deliver] hands each
 * started intent to its service (created on first use) as the system would.
 */
class ServiceHost(private val app: Application) {
    private val services = mutableMapOf<String, Service>()

    init {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DownloadService::class.java), service(DownloadService::class.java.name).onBind(null))
    }

    @Suppress("UNCHECKED_CAST")
    private fun service(name: String) = services.getOrPut(name) {
        Robolectric.buildService(Class.forName(name) as Class<out Service>).create().get()
    }

    /** Hands every intent started since the last call to its service. */
    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            service(intent.component!!.className).onStartCommand(intent, 0, 1)
        }
    }
}
