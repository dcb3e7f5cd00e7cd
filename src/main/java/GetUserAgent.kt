import loader.ClassInitializer
import android.content.Context
import android.webkit.WebSettings

object GetUserAgent {

    private var context: Context? = null

    init {
        ClassInitializer.onInitialize(GetUserAgent::class.java)
    }

    private external fun getUserAgent(): String

    private fun getWebViewUserAgent(): String {
        // Reads the stored context field, not a parameter. It is null until assigned.
        return WebSettings.getDefaultUserAgent(context)
    }

    private external fun getOsName(): String

    external fun getUserAgentMap(context: Context): Map<String, String>
}
