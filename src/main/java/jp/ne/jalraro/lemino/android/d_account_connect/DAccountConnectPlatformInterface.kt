package jp.ne.jalraro.lemino.android.d_account_connect

/**
 * The d-account login channel as the Dart side names it: its channel name, the methods it calls
 * and the argument keys of getAuthCode (the SDK's GetAuthCodeRequest fields).
 */
object DAccountConnectPlatformInterface {
    const val CHANNEL = "jp.ne.jalraro.lemino.android/d_account_connect"

    enum class Method(val methodName: String) {
        GET_AUTH_CODE("getAuthCode"),
        GET_TOKEN_REQ_ELEMENTS("getTokenReqElements"),
        LOGOUT("logout");

        companion object {
            /** The method called under [name], or null for a name the channel does not know. */
            fun from(name: String?): Method? = values().firstOrNull { it.methodName == name }
        }
    }

    const val KEY_CLIENT_ID = "clientId"
    const val KEY_REDIRECT_URI = "redirectUri"
    const val KEY_SCOPE = "scope"
    const val KEY_CLIENT_SECRET = "clientSecret"
    const val KEY_PROMPT = "prompt"
    const val KEY_AUTHIF = "authif"
    const val KEY_IDAUTH = "idauth"
    const val KEY_AUTHSP = "authsp"
    const val KEY_AUTHIDEN = "authiden"
    const val KEY_ISSUER = "issuer"
    const val KEY_AUTHORIZATION_ENDPOINT_URI = "authorizationEndpointUri"
    const val KEY_TOKEN_ENDPOINT_URI = "tokenEndpointUri"
    const val KEY_USER_INFO_ENDPOINT_URI = "userInfoEndpointUri"
    const val KEY_UI_LOCALES = "uiLocales"
    const val KEY_SERVICE_KEY = "serviceKey"
    const val KEY_AUTH_OTP = "authOtp"
}
