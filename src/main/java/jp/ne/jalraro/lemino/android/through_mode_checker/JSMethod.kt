package jp.ne.jalraro.lemino.android.through_mode_checker

/** Method names that the Dart side calls on the through-mode channel. */
object JSMethod {
    const val METHOD_CHECK_THROUGH_MODE_START = "checkThroughModeStart"
}

/** A channel name taken from its handler's class name. */
fun Any.getClassName(): String = javaClass.simpleName
