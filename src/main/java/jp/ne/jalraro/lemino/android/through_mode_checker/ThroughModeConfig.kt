package jp.ne.jalraro.lemino.android.through_mode_checker

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import loader.StringLookup

/**
 * Through mode settings; each property is serialized under the key given by its @SerialName.
 */
@Serializable
data class ThroughModeConfig(
    @SerialName("SafetyMode")
    val safetyMode: Int = 0,
    @SerialName("LimitRate")
    val limitRate: Double = 0.0,
    @SerialName("WaitUrl")
    val waitUrl: String = StringLookup.get("9"),
    @SerialName("ThroughUrl")
    val throughUrl: String = StringLookup.get("9"),
    @SerialName("ThroughPlayUrlDash")
    val throughPlayUrlDash: String = StringLookup.get("9"),
    @SerialName("ThroughPlayUrlSs")
    val throughPlayUrlSs: String =  StringLookup.get("9"),
    @SerialName("ThroughPlayUrlHls")
    val throughPlayUrlHls: String =  StringLookup.get("9"),
    @SerialName("PollingInterval")
    val pollingInterval: Int = 0,
    @SerialName("NoLimitTime")
    val noLimitTime: Int = 0
)
