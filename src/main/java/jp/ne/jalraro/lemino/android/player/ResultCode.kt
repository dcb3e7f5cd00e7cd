/*
 * Builds result-code strings by joining a prefix and a code with a hyphen: MEDIA_PLAYER with
 * ILLEGAL_STATE gives "PM-40001", and INTERNAL with UNKNOWN gives "PG-99999".
 */
package jp.ne.jalraro.lemino.android.player

class ResultCode {

    companion object {
        fun getResultCode(prefix: Prefix, resultCode: Code): String {
            return "${prefix.prefix}-${resultCode.resultCode}"
        }

    }

    enum class Prefix(
        val prefix: String
    ) {
        MEDIA_PLAYER("PM"),
        MEDIA_PLAYER_AD(
            "PD"
        ),
        INTERNAL("PG");
    }

    enum class Code(val resultCode: String) {

        EXTERNAL_DISPLAY("20001"),
        ILLEGAL_STATE("40001"),
        UNKNOWN("99999");
    }


}
