/*
 * Every level helper goes through printLog, which can write to Logcat twice: once under
 * LOG_FILTER_TAG when platform logging is enabled, and once under a caller tag when the build is
 * debug and debug logging is on. The platform path drops debug, verbose and performance entries.
 * Dart logs go through fromFlutterLog instead.
 */
package jp.ne.jalraro.lemino.android.utils

import android.util.Log

object Logger {

    /**
     * fromFlutterLog resolves levels by exact entry name, so renaming an entry changes which
     * strings it accepts.
     */
    enum class LogLevel {
        DOCOMO_LOG_LEVEL_ERROR,
        DOCOMO_LOG_LEVEL_WARNING,
        DOCOMO_LOG_LEVEL_INFO,
        DOCOMO_LOG_LEVEL_DEBUG,
        DOCOMO_LOG_LEVEL_VERBOSE,
        DOCOMO_LOG_LEVEL_PERFORMANCE,
    }

    private const val LOG_FILTER_TAG = "" // この文字列だけ見ればよいようにするため
    private const val ENTER_TAG = "" // メソッド開始時
    private const val EXIT_TAG = "" // メソッド終了時
    private const val PERFORMANCE_LOG_TAG = ""

    /**
     * ログ出力
     */
    private fun printLog(logLevel: LogLevel, tag: String = "", log: String, throwable: Throwable? = null) {
        // The two checks are independent, so one call can log twice or not at all.
        if (DartDefine.isEnabledPlatformLog) printPlatformLog(logLevel, log, throwable)
        if (BuildMode.isDebug()) printFlutterRunLog(logLevel, tag, log)
    }

    /**
     * flutter run の場合、デバイスにログを出力する (Release ビルドは無効)
     */
    private fun printFlutterRunLog(logLevel: LogLevel, tag: String, log: String) {
        // isEnabledDebugLog already requires a debug build, and because its flag is false this
        // returns every time.
        if (!DartDefine.isEnabledDebugLog) return

        when (logLevel) {
            LogLevel.DOCOMO_LOG_LEVEL_ERROR -> Log.e(tag, log)
            LogLevel.DOCOMO_LOG_LEVEL_WARNING -> Log.w(tag, log)
            LogLevel.DOCOMO_LOG_LEVEL_INFO -> Log.i(tag, log)
            LogLevel.DOCOMO_LOG_LEVEL_DEBUG -> Log.d(tag, log)
            LogLevel.DOCOMO_LOG_LEVEL_VERBOSE -> Log.v(tag, log)
            LogLevel.DOCOMO_LOG_LEVEL_PERFORMANCE -> Log.d(tag, log)
        }
    }

    /**
     * プラットフォーム の場合のログ出力
     */
    private fun printPlatformLog(logLevel: LogLevel, log: String, throwable: Throwable? = null) {
        // Only info, warning and error reach Logcat here; the throwable is attached for warning
        // and error but ignored for info.
        when (logLevel) {
            LogLevel.DOCOMO_LOG_LEVEL_DEBUG -> {
                // デバイスにログを出力しない
            }
            LogLevel.DOCOMO_LOG_LEVEL_PERFORMANCE -> {
                // パフォーマンスログは、デバイスにログを出力しない
            }
            LogLevel.DOCOMO_LOG_LEVEL_VERBOSE -> {
                // デバイスにログを出力しない
            }
            LogLevel.DOCOMO_LOG_LEVEL_INFO -> {
                Log.i(LOG_FILTER_TAG, log)
            }
            LogLevel.DOCOMO_LOG_LEVEL_WARNING -> {
                Log.w(LOG_FILTER_TAG, log, throwable)
            }
            LogLevel.DOCOMO_LOG_LEVEL_ERROR -> {
                Log.e(LOG_FILTER_TAG, log, throwable)
            }
        }
    }

    /**
     * The caller's tag goes into the message text while printLog gets its default tag. At verbose
     * level the platform path drops the entry, so for trace("A", "x") the text "[A] x" appears
     * only on the Flutter-run path.
     */
    fun trace(tag: String, log: String) = printLog(LogLevel.DOCOMO_LOG_LEVEL_VERBOSE, log = "${LOG_FILTER_TAG}[$tag] $log")

    fun e(log: String) = printLog(LogLevel.DOCOMO_LOG_LEVEL_ERROR, log = "$LOG_FILTER_TAG$log")
    fun warning(log: String) = printLog(LogLevel.DOCOMO_LOG_LEVEL_WARNING, log = "$LOG_FILTER_TAG$log")
    fun i(log: String) = printLog(LogLevel.DOCOMO_LOG_LEVEL_INFO, log = "$LOG_FILTER_TAG$log")
    fun d(log: String) = printLog(LogLevel.DOCOMO_LOG_LEVEL_DEBUG, log = "$LOG_FILTER_TAG$log")
    fun performance(log: String) = printLog(LogLevel.DOCOMO_LOG_LEVEL_PERFORMANCE, PERFORMANCE_LOG_TAG, "*===============+=+=+=========================||     $log")

    /**
     * These all log at verbose level through trace, so the platform path never emits them.
     */
    fun checkIf(tag: String, log: String) = trace(tag, "checkIf $log")
    fun enter(tag: String, log: String) = trace(tag, "$ENTER_TAG $log")
    fun exit(tag: String, log: String) = trace(tag, "$EXIT_TAG $log")
    fun debug(tag: String, log: String) = trace(tag, "DEBUG: $log")
    fun info(tag: String, log: String) = trace(tag, "INFO:  $log")
    fun warning(tag: String, log: String) = trace(tag, "WARN:  $log")
    fun error(tag: String, log: String) = trace(tag, "ERROR: $log")

    /**
     * Unlike the two-argument overloads, these keep their level and throwable; tag reaches only
     * the Flutter-run path and is not part of the text.
     */
    fun warning(tag: String, log: String, throwable: Throwable) = printLog(LogLevel.DOCOMO_LOG_LEVEL_WARNING, tag, log, throwable)
    fun error(tag: String, log: String, throwable: Throwable) = printLog(LogLevel.DOCOMO_LOG_LEVEL_ERROR, tag, log, throwable)

    // Flutter 側から渡されたログを出力する
    fun fromFlutterLog(logLevel: String, log: String) {
        // valueOf throws IllegalArgumentException for any name that is not an exact entry, such as
        // "error".
        val level = LogLevel.valueOf(logLevel)
        // Skips both the isEnabledPlatformLog check and the Flutter-run path.
        printPlatformLog(level, log)
    }
}
