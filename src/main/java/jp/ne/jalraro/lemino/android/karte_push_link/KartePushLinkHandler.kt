package jp.ne.jalraro.lemino.android.karte_push_link

import jp.ne.jalraro.lemino.android.karte_popup_link.KartePopupLinkHandler

/**
 * Hands each lemino-push link to the Dart side: the link and its query parameters (the payload) as a map.
 */
class KartePushLinkHandler : KartePopupLinkHandler(CHANNEL) {

    companion object {
        const val CHANNEL = "jp.ne.jalraro.lemino.android/karte_push_link"
    }
}
