/*
 * Combines fixed flags with BuildMode: debug and performance logs need both their own flag and a
 * debug build, while platform logs need either one.
 */
package jp.ne.jalraro.lemino.android.utils

object DartDefine {

    private const val dartDefineDebugLog = false
    private const val dartDefinePerformanceLog = false
    /**
     * Because this is true, isEnabledPlatformLog is true in every build mode.
     */
    private const val dartDefinePlatformLog = true

    // デバイスのログを出力するか
    val isEnabledDebugLog = dartDefineDebugLog && BuildMode.isDebug()

    // パフォーマンスのログを出力するか
    val isEnabledPerformanceLog = dartDefinePerformanceLog && BuildMode.isDebug()

    // プラットフォームのログを出力するか
    val isEnabledPlatformLog = dartDefinePlatformLog || BuildMode.isRelease()
}
