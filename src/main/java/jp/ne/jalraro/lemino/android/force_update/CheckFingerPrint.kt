/*
 * Checks whether the running app is signed with a given certificate by comparing SHA-256
 * fingerprints. isEqualTo asks the package manager for this package's signing data, using the
 * query that fits the SDK level. It turns each certificate into a colon-separated hex fingerprint
 * and looks for an exact string match. getInstance hands out one shared instance, created on first
 * use.
 */
package jp.ne.jalraro.lemino.android.force_update

import loader.ClassInitializer
import loader.StringLookup
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build
import java.security.MessageDigest
import java.util.Arrays
import java.util.stream.Collectors
import jp.ne.jalraro.lemino.android.utils.Logger

class CheckFingerPrint {
    companion object {
        private const val TAG = ""
        private var checkFingerPrint: CheckFingerPrint? = null

        init {
            ClassInitializer.onInitialize(CheckFingerPrint::class.java)
            ClassInitializer.onInitialize(Companion::class.java)
        }

        /**
         * Creates the instance on the first call and returns that same one afterwards.
         */
        fun getInstance(): CheckFingerPrint {
            if (checkFingerPrint == null) {
                checkFingerPrint = CheckFingerPrint()
            }
            return checkFingerPrint!!
        }
    }

    /**
     * The certificate's SHA-256 digest as upper-case hex pairs joined by colons, as keytool prints it.
     */
    private fun getFingerprint(signature: Signature): String =
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString(":") { String.format("%02X", it) }

    private fun getFingerprintList(from: SigningInfo): List<String> {
        val fingerprints: MutableList<String> = ArrayList()
        // The minimum SDK level is picked from a value looked up at runtime
        val level = StringLookup.get(1)
        // The threshold is 28 when the looked-up level is 0, 125 when it is positive and 784 when
        // it is negative.
        if (Build.VERSION.SDK_INT >= (if (level >= 0) (if (level != 0) 125 else 28) else 784)) {
            Logger.d(StringLookup.get("1"))
            // With several signers the current signer set is read; otherwise the signing history
            // is read, which also includes earlier rotated certificates.
            if (from.hasMultipleSigners()) {
                for (signature in from.getApkContentsSigners()) {
                    fingerprints.add(getFingerprint(signature))
                }
            } else {
                for (history in from.getSigningCertificateHistory()) {
                    fingerprints.add(getFingerprint(history))
                }
            }
        }
        return fingerprints
    }

    /**
     * This is the path for SDK levels up to O_MR1, where signatures comes as a plain array.
     */
    private fun getFingerprintList(from: Array<Signature>): List<String> {
        return Arrays.stream(from)
            .map { signature: Signature -> getFingerprint(signature) }
            .collect(Collectors.toList())
    }

    fun isEqualTo(context: Context, fingerPrint: String): Boolean {
        var isEqual = false
        val fingerprints: MutableList<String> = ArrayList()
        try {
            // The three branches cover every level, since O_MR1 is 27, P is 28, S_V2 is 32 and
            // TIRAMISU is 33.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                val pInfo = context.packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                // When the package manager reports null signing data, the method returns false
                // without comparing.
                fingerprints.addAll(getFingerprintList(pInfo.signatures ?: return false))
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                val pInfo = context.packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                fingerprints.addAll(getFingerprintList(pInfo.signingInfo ?: return false))
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From TIRAMISU on, the flags are passed through PackageInfoFlags, which takes a
                // long.
                val pInfo = context.packageManager
                    .getPackageInfo(
                        context.packageName,
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                    )
                fingerprints.addAll(getFingerprintList(pInfo.signingInfo ?: return false))
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // An unknown package leaves the list empty, so the method returns false.
            e.printStackTrace()
        }
        // The match is case-sensitive, so the expected value must use the same upper-case,
        // colon-joined form, such as "0A:FF:…". The loop does not stop at the first match.
        for (fingerprint in fingerprints) {
            if (fingerprint == fingerPrint) {
                Logger.d("app fingerprint = " + fingerprint)
                Logger.d("check fingerprint = " + fingerPrint)
                isEqual = true
            }
        }
        return isEqual
    }
}
