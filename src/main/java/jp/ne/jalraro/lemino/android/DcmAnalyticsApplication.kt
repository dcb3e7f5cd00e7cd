/*
 * Gets the Firebase app instance ID and passes it to a DcmTracker authentication call, along with
 * a site ID chosen by build flavor. Both the SDK version and the instance ID are also saved as
 * Firebase user properties. sendAccountAcquisitionRequest is the entry point. Its completion
 * listener calls getTracker, which builds the tracker once and reuses it after that. The tracker
 * URL, log flag, site ID and auth interval all switch on Flavor.isFlavorProduction.
 */
package jp.ne.jalraro.lemino.android

import android.app.Application
import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import java.net.MalformedURLException
import java.util.Locale
import jp.ne.jalraro.lemino.android.utils.Flavor
import org.dcm.analytics.sdk.DcmLog
import org.dcm.analytics.sdk.DcmTracker

/**
 * DcmAnalyticsApplication
 */
class DcmAnalyticsApplication : Application() {

    /** Firebase Analytics  */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /*** da_siteid */
    private val daSiteidProduction = 467
    private val daSiteidStaging = 313

    /*** 送信先URL */
    val trackerUrlProduction = "https://id.dmc.jalraro.ne.jp/dcm/auth/spReceive/"
    val trackerUrlStaging = "https://id.dmc-t.jalraro.ne.jp/dcm/auth/spReceive/"

    /*** SDKバージョンID */
    private val sdkVersion = "2.0.0"

    /*** 認証方式 */
    val authMethod = "gafour"

    /*** ログフラグ */
    val dcmTrackLogFlgProduction = false
    val dcmTrackLogFlgStaging = true

    /** DcmTraker Lib  */
    var dcmTracker: DcmTracker? = null

    /**
     * Synchronized so that two concurrent callers cannot both see a null field and build two
     * trackers.
     */
    @Synchronized
    fun getTracker(): DcmTracker? {
        if (null != dcmTracker) {
            return dcmTracker
        }
        val trackerUrl: String = if (Flavor.isFlavorProduction()) trackerUrlProduction else trackerUrlStaging
        val trackerLogFlg: Boolean = if (Flavor.isFlavorProduction()) dcmTrackLogFlgProduction else dcmTrackLogFlgStaging
        // The log flag is set on the class, before the tracker below is constructed.
        DcmTracker.dcmTrackLogFlg = trackerLogFlg
        if ("" == trackerUrl) {
            DcmLog.e(DcmTracker::class.java.name.toUpperCase(Locale.ENGLISH), "URLを設定してください")
        }

        // 送信先URL.認証方式を設定
        try {
            dcmTracker = DcmTracker(trackerUrl)
            dcmTracker?.setAuthMethod(authMethod)
        } catch (e: MalformedURLException) {
            // When the URL is malformed, null is returned and dcmTracker stays null, so the next
            // call tries again.
            return null
        }

        return dcmTracker
    }

    /**
     * アカウント 取得リクエスト
     *
     * @param context Context
     */
    fun sendAccountAcquisitionRequest(context: Context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context.applicationContext)
        mFirebaseAnalytics?.setUserProperty("da_sdk_ver_id", sdkVersion)

        // da_siteid
        val daSiteid = if (Flavor.isFlavorProduction()) daSiteidProduction else daSiteidStaging

        // The instance ID arrives asynchronously. Authentication runs only if the task succeeds,
        // and a failed task sends nothing.
        mFirebaseAnalytics?.appInstanceId?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val ganwCookie = task.result
                val tracker = getTracker()

                // 本番は10日間隔、それ以外は0msecで認証する
                if (Flavor.isFlavorProduction()) {
                    // The interval is in milliseconds: 10 days × 86,400,000 ms per day =
                    // 864,000,000.
                    tracker?.setAuthInterval(864000000L)
                } else {
                    tracker?.setAuthInterval(0L)
                }

                // 認証情報を取得。
                tracker?.dcmAuth(context.applicationContext, daSiteid, "https://" + context.packageName, ganwCookie)
                // The instance ID passed to dcmAuth is also saved here. If getTracker returned
                // null, only this property is set.
                mFirebaseAnalytics?.setUserProperty("da_cookie_id", ganwCookie)
            }
        }
    }
}
