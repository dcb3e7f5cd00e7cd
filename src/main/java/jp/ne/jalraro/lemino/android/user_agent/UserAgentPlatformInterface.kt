package jp.ne.jalraro.lemino.android.user_agent

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * The user agent channel as the Dart side names it: its channel name and the methods it calls.
 */
object UserAgentPlatformInterface {
    const val CHANNEL = "jp.ne.jalraro.lemino.android/user_agent"

    /** The file in the documents directory that the Dart side reads the user agent values from. */
    const val FILE_NAME = "user_agent.json"

    enum class Method(val methodName: String) {
        OBTAIN_USER_AGENT("obtainUserAgent");

        companion object {
            /** The method called under [name], or null for a name the channel does not know. */
            fun from(name: String?): Method? = values().firstOrNull { it.methodName == name }
        }
    }
}

/**
 * Writes GetUserAgent's values as JSON to [UserAgentPlatformInterface.FILE_NAME] in [documentDirPath],
 * or, when no path is given, in the app's own documents directory ("app_flutter", as Flutter names it).
 */
fun Context.obtainUserAgent(documentDirPath: String?) {
    val dir = if (documentDirPath != null) File(documentDirPath) else getDir("flutter", Context.MODE_PRIVATE)
    dir.mkdirs()
    File(dir, UserAgentPlatformInterface.FILE_NAME).writeText(JSONObject(GetUserAgent.getUserAgentMap(this)).toString())
}
