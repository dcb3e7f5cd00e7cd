/*
 * Rewrites a URL to https. In non-debug builds it checks the URL by pinning with a 5000 ms
 * timeout, and debug builds return true without checking.
 */
package jp.ne.jalraro.lemino.android.ssl_checker

import android.content.Context
import jp.ne.jalraro.lemino.android.BuildConfig

object SslChecker {
    private val TIMEOUT_MILLISECOND = 5000
    val TAG = SslChecker::class.java.simpleName

    private fun convertUrlString(urlString: String): String {
        // The test looks anywhere in the string, so "host/?r=http:" gets no prefix and has its
        // "http:" replaced instead.
        if (!urlString.contains("https:") && !urlString.contains("http:")) {
            return "https://$urlString"
        }
        if (!urlString.startsWith("https:")) {
            return urlString.replaceFirst("http:", "https:")
        }
        return urlString
    }

    fun verifySsl(
        context: Context,
        url: String,
    ): Boolean {
        val converted = convertUrlString(url).httpsUrl()
        return if (BuildConfig.DEBUG.not()) {
            converted.pinning(context, TIMEOUT_MILLISECOND)
        } else {
            true
        }
    }
}
