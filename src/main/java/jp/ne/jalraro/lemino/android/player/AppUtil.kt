package jp.ne.jalraro.lemino.android.player

object AppUtil {
    fun isEmpty(value: String?): Boolean = value.isNullOrEmpty()
}
