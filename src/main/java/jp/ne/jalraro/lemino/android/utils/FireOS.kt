/*
 * Detects Fire OS by asking the PackageManager whether the system feature named by the looked-up
 * string is present.
 */
package jp.ne.jalraro.lemino.android.utils

import android.content.Context
import android.content.pm.PackageManager
import loader.StringLookup

private val featureFireOS = StringLookup.get("featureFireOS")

object FireOS {

    fun isFireOS(context: Context): Boolean {
        val packageManager: PackageManager = context.packageManager
        return packageManager.hasSystemFeature(featureFireOS)
    }
}
