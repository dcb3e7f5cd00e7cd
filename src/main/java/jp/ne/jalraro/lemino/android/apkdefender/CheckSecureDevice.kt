package jp.ne.jalraro.lemino.android.apkdefender

import loader.ClassInitializer
import android.content.Context
import android.os.Build
import java.io.File

class CheckSecureDevice {
    companion object {
        private const val TAG = ""
        private var checkSecureDevice: CheckSecureDevice? = null

        init {
            ClassInitializer.onInitialize(CheckSecureDevice::class.java)
            ClassInitializer.onInitialize(Companion::class.java)
        }

        /**
         * Created on first call and reused afterwards.
         */
        fun getInstance(): CheckSecureDevice {
            if (Companion.checkSecureDevice == null) {
                checkSecureDevice = CheckSecureDevice()
            }
            return checkSecureDevice!!
        }
    }

    /** Build values that emulator system images report. */
    private fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") ||
            Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            Build.PRODUCT == "google_sdk" || Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu"

    /** A system image signed with the public test keys rather than release keys. */
    private fun signedByTestKey(): Boolean = Build.TAGS?.contains("test-keys") == true

    private fun haveSuperuserApk(): Boolean = File("/system/app/Superuser.apk").exists()

    /** An su binary in one of the places where rooting tools put it. */
    private fun canSu(): Boolean =
        listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su")
            .any { File(it).exists() }

    /**
     * Only this check is callable from outside the class: true when none of the checks above finds
     * an emulator, a test-key build or root.
     */
    fun isSecureDevice(context: Context): Boolean =
        !(isEmulator() || signedByTestKey() || haveSuperuserApk() || canSu())
}
