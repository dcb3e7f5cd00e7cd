/*
 * Runs video downloads as a service that is both started by intents and bound through a local
 * binder. onStartCommand routes three actions to DashDownloader, and both start paths move the
 * service to the foreground with an ongoing low-importance notification. A chunk download needs a
 * bound client to call setChunkList before the chunk intent arrives. The service is the
 * downloader's own listener and relays every event to the listener a client last set.
 */
package jp.ne.jalraro.lemino.android.downloader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import jp.ne.jalraro.lemino.android.R
import loader.StringLookup

/** DownloadService */
class DownloadService : Service(), DownloadListener {

    companion object {
        const val NOTIFICATION_ID_DOWNLOADING = 1
        const val CH_ID_VIDEO_DL = ""
        const val CH_NAME_VIDEO_DL = ""
        val ACTION_START_DOWNLOAD = StringLookup.get("ACTION_START_DOWNLOAD")
        val ACTION_STOP_DOWNLOAD = StringLookup.get("ACTION_STOP_DOWNLOAD")
        val ACTION_START_CHUNK_DOWNLOAD = StringLookup.get("ACTION_START_CHUNK_DOWNLOAD")
        val EXTRA_MPD = StringLookup.get("EXTRA_MPD")
        val EXTRA_CID = StringLookup.get("EXTRA_CID")
        val EXTRA_DIR_PATH = StringLookup.get("EXTRA_DIR_PATH")
        private val TAG = "DownloadService"
    }

    private var mNotification: Notification? = null
    private val mBinder: IBinder = DownloadServiceBinder()
    private var mChunkRequest: DLRequest? = null

    /**
     * Set in onCreate; reading it before the service is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mDownloader: DashDownloader
    private var mListener: DownloadListener? = null

    /**
     * Clients in the same process cast the IBinder from onBind to this class and call getService
     * to reach the running instance directly.
     */
    inner class DownloadServiceBinder : Binder() {
        fun getService(): DownloadService {
            return this@DownloadService
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return mBinder
    }

    /**
     * Returning false means onRebind is not called when clients bind again after all have unbound.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        return false
    }

    override fun onRebind(intent: Intent?) {
    }

    override fun onCreate() {
        mDownloader = DashDownloader(this, this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_DOWNLOAD -> {
                startDownload(intent)
            }

            ACTION_STOP_DOWNLOAD -> {
                stopDownload(intent)
            }
            ACTION_START_CHUNK_DOWNLOAD -> {
                startChunkDownload(intent)
            }
            else -> {
            }
        }
        // START_STICKY lets the system recreate the service after it is killed and call this with
        // a null intent, which falls to the else branch and starts nothing.
        return START_STICKY
    }

    private fun startDownload(intent: Intent) {

        // All three extras are required; a missing one returns before anything is prepared or the
        // foreground notification is shown.
        val mpd = intent.getStringExtra(EXTRA_MPD) ?: return
        val cid = intent.getStringExtra(EXTRA_CID) ?: return
        val dir = intent.getStringExtra(EXTRA_DIR_PATH) ?: return

        mDownloader.prepareDownload(mpd, cid, dir)

        createDLNotification()

        this.startForeground(NOTIFICATION_ID_DOWNLOADING, mNotification)
    }

    private fun stopDownload(intent: Intent) {
        val cid = intent.getStringExtra(EXTRA_CID) ?: return
        mDownloader.stopDash(cid)
    }


    private fun startChunkDownload(intent: Intent) {
        // Ignored until setChunkList has stored a request; both extras must also be present, and
        // the stored request is passed with the intent's directory.
        if (mChunkRequest == null) return
        val cid = intent.getStringExtra(EXTRA_CID) ?: return
        val dir = intent.getStringExtra(EXTRA_DIR_PATH) ?: return
        mDownloader.startChunkDownload(mChunkRequest!!, dir)
        if (mNotification == null) createDLNotification()
        this.startForeground(NOTIFICATION_ID_DOWNLOADING, mNotification)
    }

    private fun createDLNotification() {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CH_ID_VIDEO_DL, CH_NAME_VIDEO_DL, NotificationManager.IMPORTANCE_LOW)
        )
        mNotification = NotificationCompat.Builder(this, CH_ID_VIDEO_DL)
            .setSmallIcon(R.mipmap.ic_stat)
            .setOngoing(true)
            .build()
    }

    fun setDownloadListener(listener: DownloadListener) {
        mListener = listener
    }

    /**
     * Called by DashDownloader because the service passed itself as listener in onCreate; events
     * are dropped while no listener is set.
     */
    override fun onDownloadEvent(
        event: DLEvent,
        cid: String,
        presentationTimeUs: Any?,
        segmentCount: Any?,
        segmentIndex: Any?,
    ) {

        mListener?.onDownloadEvent(
            event,
            cid,
            presentationTimeUs,
            segmentCount,
            segmentIndex
        )
    }

    /**
     * Replaces any earlier request; nothing clears it after use, so each later chunk intent reuses
     * the last one stored.
     */
    fun setChunkList(
        cid: String,
        dirPath: String,
        urlList: ArrayList<String?>,
        pathList: ArrayList<String?>,
        durationList: ArrayList<Long?>
    ) {
        this.mChunkRequest = DLRequest(
            cid,
            dirPath,
            urlList,
            pathList,
            durationList
        )
    }

}
