/*
 * Keeps a process-wide map of results with expiry times, and runs OCSP checks through PlainOCSP.
 * verifyUrl builds the OCSP URL, protocol and request, then asks for a status code. If the answer
 * is VERIFY_ACCEPT_UPDATE, it asks once more with the cache bypassed.
 */
package jp.ne.jalraro.lemino.android.ssl_checker

import java.util.logging.Level

object OcspCache {
    private const val DEFAULT_CACHE_EXPIRE_TIME_MILLISECOND = 60_000L

    var cacheExpireTime = DEFAULT_CACHE_EXPIRE_TIME_MILLISECOND
    var cacheExpiredFrom: CacheExpiredFrom = CacheExpiredFrom.LAST_ACCESS

    enum class CacheExpiredFrom {
        FIRST_ACCESS,
        LAST_ACCESS
    }

    internal data class CacheInfo(var result: Int, var expire: Long)

    //キャッシュ情報
    internal val cacheInfoMap: MutableMap<String, CacheInfo> = HashMap()

    private val TAG = "OcspCache"
    /**
     * キャッシュストアをクリアする
     */
    fun clear() = cacheInfoMap.clear()

    /**
     * 期限切れキャッシュを消す
     */
    fun clearExpired() {
        val currentTime = System.currentTimeMillis()
        // Only a strictly earlier expire is removed, so an entry with expire 1000 stays when the
        // time is 1000.
        cacheInfoMap.entries.removeIf { it.value.expire < currentTime }
    }

    fun verifyUrl(url: String, usingCache: Boolean = true): Int {
        val ocspUrl = PlainOCSP.resolveOcspUrl(url)
        PlainOCSP.logger.log(Level.INFO, url)
        val protocol = PlainOCSP.resolveProtocol(ocspUrl)
        val ocspRequest = PlainOCSP.composeOCSPRequest(ocspUrl, protocol)
        var statusCode = PlainOCSP.passToOCSP(ocspUrl, ocspRequest, protocol, usingCache)
        // nextUpdate, thisUpdateのいずれかが有効期限内の場合、有効期限以内を維持
        if (statusCode == PlainOCSP.VERIFY_ACCEPT_UPDATE) {
            // The retry reuses the same URL, request and protocol, so only the cache flag changes.
            statusCode = PlainOCSP.passToOCSP(ocspUrl, ocspRequest, protocol, false)
        }
        PlainOCSP.logger.log(Level.INFO, "verifyUrl's STATUS CODE : $statusCode")
        return statusCode
    }
}
