package jp.ne.jalraro.lemino.android.user_agent

import loader.ClassInitializer
import android.content.Context
import android.webkit.WebSettings
import jp.ne.jalraro.lemino.android.utils.FireOS

object GetUserAgent {

    private var context: Context? = null

    init {
        ClassInitializer.onInitialize(GetUserAgent::class.java)
    }

    /** The runtime's HTTP user agent, which names the OS version and the device model. */
    private fun getUserAgent(): String = System.getProperty("http.agent") ?: ""

    private fun getWebViewUserAgent(): String {
        // Reads the stored context field, not a parameter. It is null until assigned.
        return WebSettings.getDefaultUserAgent(context)
    }

    private fun getOsName(): String = if (FireOS.isFireOS(context!!)) "FireOS" else "Android"

    /**
     * Stores the context first, since getWebViewUserAgent and getOsName read it.
     */
    fun getUserAgentMap(context: Context): Map<String, String> {
        this.context = context
        return mapOf(
            "userAgent" to getUserAgent(),
            "webViewUserAgent" to getWebViewUserAgent(),
            "osName" to getOsName(),
        )
    }
}
