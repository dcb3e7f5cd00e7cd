package jp.ne.jalraro.lemino.android.ssl_checker

import android.content.Context
import com.ixvano.android.ocsplib.OcspUtil
import java.net.MalformedURLException
import java.net.URL
import java.util.logging.Level
import java.util.logging.Logger

/**
 * The app's steps of an OCSP check, over the one OCSP implementation in [OcspUtil]; the answers are kept
 * in [OcspCache].
 */
object PlainOCSP {
    /** The kept answer has expired: ask the responder again, bypassing the cache. */
    const val VERIFY_ACCEPT_UPDATE = -1
    val logger: Logger = Logger.getLogger("PlainOCSP")

    fun resolveOcspUrl(url: String): OcspUtil.Target = OcspUtil.resolve(url)

    fun resolveProtocol(ocspUrl: OcspUtil.Target): String = URL(ocspUrl.responderUrl).protocol

    fun composeOCSPRequest(ocspUrl: OcspUtil.Target, protocol: String): ByteArray {
        logger.log(Level.INFO, "OCSP request for ${ocspUrl.url} to the $protocol responder ${ocspUrl.responderUrl}")
        return OcspUtil.composeRequest(ocspUrl)
    }

    fun passToOCSP(ocspUrl: OcspUtil.Target, ocspRequest: ByteArray, protocol: String, usingCache: Boolean): Int {
        val now = System.currentTimeMillis()
        val cached = OcspCache.cacheInfoMap[ocspUrl.url]
        if (usingCache && cached != null) {
            if (cached.expire < now) return VERIFY_ACCEPT_UPDATE
            if (OcspCache.cacheExpiredFrom == OcspCache.CacheExpiredFrom.LAST_ACCESS) {
                cached.expire = now + OcspCache.cacheExpireTime
            }
            return cached.result
        }
        logger.log(Level.INFO, "asking the $protocol responder ${ocspUrl.responderUrl}")
        val status = OcspUtil.ask(ocspUrl, ocspRequest)
        OcspCache.cacheInfoMap[ocspUrl.url] = OcspCache.CacheInfo(status, now + OcspCache.cacheExpireTime)
        return status
    }
}

/** The site part (scheme, host and port) of an https URL, under which its OCSP answer is kept. */
fun String.httpsUrl(): String =
    try {
        "https://${URL(this).authority}"
    } catch (e: MalformedURLException) {
        this
    }

/** True when the OCSP responder vouches for the certificate this https URL serves; false on any other outcome. */
fun String.pinning(context: Context, timeout: Int): Boolean =
    try {
        OcspUtil.init(context)
        OcspUtil.setTimeout(timeout)
        OcspCache.verifyUrl(this) == OcspUtil.STATUS_GOOD
    } catch (e: Exception) {
        PlainOCSP.logger.log(Level.WARNING, "OCSP check of $this failed", e)
        false
    }
