package jp.ne.jalraro.lemino.android.uuid

/**
 * The uuid channel as the Dart side names it: its channel name and the methods it calls.
 */
object UUIDPlatformInterface {
    const val CHANNEL = "jp.ne.jalraro.lemino.android/uuid"

    enum class Method(val methodName: String) {
        OBTAIN_UUID("obtainUUID");

        companion object {
            /** The method called under [name], or null for a name the channel does not know. */
            fun from(name: String?): Method? = values().firstOrNull { it.methodName == name }
        }
    }
}
