/*
 * Runs the background-playback notification as a started service, driven by three Intent actions
 * from MainActivity. ACTION_PLAYER_OPEN stores title, body and thumbnail URL, and refreshes the
 * notification only if one already exists. ACTION_START_BG_PLAYBACK builds the notification from
 * the stored values, goes foreground with it and loads the thumbnail. ACTION_STOP_BG_PLAYBACK
 * leaves the foreground and clears the notification field. That field also marks background
 * playback as active, and both the open action and the asynchronous thumbnail callback check it
 * before posting.
 */
package jp.ne.jalraro.lemino.android

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Binder
import android.os.IBinder

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import jp.ne.jalraro.lemino.android.utils.Logger

class PlayerService : Service() {
    companion object {
        /**
         * onStartCommand switches on these action strings; any other action is logged and ignored.
         */
        const val ACTION_PLAYER_OPEN = "player_open"
        const val ACTION_START_BG_PLAYBACK = "start_bg_playback"
        const val ACTION_STOP_BG_PLAYBACK = "stop_bg_playback"

        /**
         * Extra keys read only by the ACTION_PLAYER_OPEN branch; a missing extra becomes an empty
         * string.
         */
        const val PARAM_IMAGE_URL = "img_url"
        const val PARAM_TITLE = "title"
        const val PARAM_BODY = "body"

        private const val TAG = "PlayerService"

        /**
         * Every post and startForeground uses this one ID, so each update replaces the
         * notification already shown.
         */
        private const val NOTIFICATION_ID_BACKGROUND_PLAYING = 0x01
        /**
         * createNotification builds on this channel ID, and init creates the channel with low
         * importance.
         */
        private const val NOTIFICATION_CHANNEL_ID = "lemino_channel"
        private const val NOTIFICATION_CHANNEL_NAME = "Leminoのお知らせ"
    }

    /**
     * Every bind returns this same binder, whose getService hands back the service instance.
     */
    private val mBinder: IBinder = PlayerServiceBinder()

    /**
     * Holds the content info from the last ACTION_PLAYER_OPEN. These stay empty until one arrives,
     * so a start before any open shows an untitled notification.
     */
    private var imageUrl = ""
    private var title = ""
    private var body = ""

    /**
     * Non-null only between a start and a stop of background playback.
     */
    private var notification: Notification? = null
    /**
     * Assigned inside createNotification before its result is stored in notification. Every use
     * behind a non-null notification check therefore finds it set.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder

    inner class PlayerServiceBinder : Binder() {
        fun getService(): PlayerService {
            return this@PlayerService
        }
    }

    /**
     * Builds a silent media-style notification whose tap opens MainActivity, and keeps the builder
     * for later changes.
     */
    private fun createNotification(
        title: String,
        body: String,
    ): Notification {
        // Request code 0 with an immutable PendingIntent that wraps a plain Intent for
        // MainActivity.
        val contentIntent =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            )

        val builder =
            NotificationCompat
                .Builder(
                    this,
                    NOTIFICATION_CHANNEL_ID,
                ).setContentTitle(
                    title,
                ).setContentText(body)
                .setSmallIcon(
                    R.mipmap.ic_stat,
                ).setContentIntent(
                    contentIntent,
                ).setSilent(true)
                .setStyle(
                    androidx.media.app.NotificationCompat
                        .MediaStyle(),
                )
        // Kept so updateNotification and the thumbnail callback can repost the same notification
        // with only some fields changed.
        notificationBuilder = builder
        return notificationBuilder.build()
    }

    /** The notification channel that the background-playback notification is posted on. */
    private fun init() {
        // Runs on every onCreate; creating a channel that already exists does not add a second
        // one.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(NOTIFICATION_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(NOTIFICATION_CHANNEL_NAME).build(),
        )
    }

    /**
     * サムネイル画像セットアップ
     * @param imageUrl サムネイル URL
     */
    private fun setupThumbnail(imageUrl: String) {
        // Loads asynchronously and posts again under the same ID once the bitmap is ready, unless
        // background playback has stopped by then. If the
        // load fails, the notification stays without a large icon.
        Glide
            .with(this)
            .asBitmap()
            .load(imageUrl)
            .into(
                object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?,
                    ) {
                        if (notification == null) return
                        val manager = NotificationManagerCompat.from(this@PlayerService)
                        // The builder keeps the large icon after this, so later updateNotification
                        // posts still show the thumbnail.
                        manager.notify(
                            NOTIFICATION_ID_BACKGROUND_PLAYING,
                            notificationBuilder
                                .setLargeIcon(
                                    resource,
                                ).build(),
                        )
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        // 使用しない
                    }
                },
            )
    }

    /**
     * ノーティフィケーション更新
     */
    private fun updateNotification() {
        // Reposts under the same ID with the current title and body. It is called only while
        // notification is non-null, so the builder is set.
        val manager = NotificationManagerCompat.from(this)
        manager.notify(
            NOTIFICATION_ID_BACKGROUND_PLAYING,
            notificationBuilder
                .setContentTitle(
                    title,
                ).setContentText(body)
                .build(),
        )
    }

    override fun onBind(intent: Intent): IBinder {
        Logger.debug(TAG, "onBind")
        return mBinder
    }

    override fun onCreate() {
        Logger.debug(TAG, "onCreate")
        super.onCreate()
        // Creating the channel here means it exists before any startForeground posts to it.
        init()
    }

    override fun onDestroy() {
        Logger.debug(TAG, "onDestroy")
        super.onDestroy()
    }

    override fun onRebind(intent: Intent) {
        Logger.debug(TAG, "onRebind")
    }

    /**
     * スタートコマンド
     * @param intent
     * @param flags
     * @param startId
     */
    override fun onStartCommand(
        intent: Intent,
        flags: Int,
        startId: Int,
    ): Int {
        Logger.debug(TAG, "onStartCommand action:${intent.action}")

        // Order decides what is shown. An open before a start puts the content into the new
        // notification, while an open after a start updates the notification already showing.
        when (intent.action) {
            // 開始
            ACTION_START_BG_PLAYBACK -> {
                // ノーティフィケーション生成
                notification = createNotification(title, body)
                // サムネイルをセットアップ
                setupThumbnail(imageUrl)
                // サービス開始
                startForeground(NOTIFICATION_ID_BACKGROUND_PLAYING, notification)
                // 強制終了されても再度起動しない
                return START_NOT_STICKY
            }
            // 停止
            ACTION_STOP_BG_PLAYBACK -> {
                // STOP_FOREGROUND_REMOVE also takes down the notification; the service keeps
                // running until stopService is called.
                stopForeground(STOP_FOREGROUND_REMOVE)
                // After this, ACTION_PLAYER_OPEN only stores its values, and a late thumbnail is
                // dropped.
                notification = null
                // 強制終了されても再度起動しない
                return START_NOT_STICKY
            }
            // 開始（UI）
            ACTION_PLAYER_OPEN -> {
                // Intent からコンテンツ情報を取得
                imageUrl = intent.getStringExtra(PARAM_IMAGE_URL) ?: ""
                title = intent.getStringExtra(PARAM_TITLE) ?: ""
                body = intent.getStringExtra(PARAM_BODY) ?: ""
                // Only while background playback is active is anything posted; otherwise the
                // values wait for the next start.
                notification?.also {
                    // 通知更新
                    updateNotification()
                    // サムネイルをセットアップ
                    setupThumbnail(imageUrl)
                }
                // 強制終了されても再度起動しない
                return START_NOT_STICKY
            }
            else -> {
                Logger.debug(TAG, "Invalid action")
                // 強制終了されても再度起動しない
                return START_NOT_STICKY
            }
        }
    }

    override fun onUnbind(intent: Intent): Boolean {
        Logger.debug(TAG, "onUnbind")
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true
    }
}
