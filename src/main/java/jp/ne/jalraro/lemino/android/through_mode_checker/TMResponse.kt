/*
 * Serializable response holding one ThroughModeConfig per platform. Each config is read from the
 * JSON key named in its SerialName.
 */
package jp.ne.jalraro.lemino.android.through_mode_checker

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("unused")
@Serializable
data class TMResponse(
    @SerialName("App") val app: ThroughModeConfig,
    @SerialName("Web") val web: ThroughModeConfig,
    @SerialName("AndTV") val andTv: ThroughModeConfig,
    @SerialName("AppleTV") val appleTv: ThroughModeConfig,
    @SerialName("Hdtv") val hdTv: ThroughModeConfig
)
