/*
 * Hosts the Flutter UI, registers native handlers on its engine, and runs the player's native
 * side. That native side covers the screen cutout mode, blocking screenshots and audio capture,
 * picture-in-picture, and a PlayerService driven by Intents. Handler registration runs from
 * onPostResume through setup. It is retried on each resume until a non-null engine lets setup
 * return true, and the initialized flag then stops it from running again. Deep-link Intents, both
 * the launch Intent and those from onNewIntent, go to deepLinks, which picks a handler by URI
 * scheme and creates that handler on first use. PlayerHandler calls back through playerCallback,
 * and key, PiP, multi-window and leave-hint events are forwarded to the PlayerHandler singleton.
 */
package jp.ne.jalraro.lemino.android

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.KeyEvent
import android.view.WindowManager

import androidx.core.app.NotificationManagerCompat

import com.google.android.gms.cast.framework.CastContext
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.threetenabp.AndroidThreeTen

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.android.SplashScreen
import io.flutter.embedding.engine.FlutterEngine
import it.valvanex.flutter_video_cast.FlutterVideoCastPlugin

import jp.ne.jalraro.lemino.android.advertising_id.AdvertisingIdHandler
import jp.ne.jalraro.lemino.android.apkdefender.CheckSecureDeviceHandler
import jp.ne.jalraro.lemino.android.apl_push.AplPushHandler
import jp.ne.jalraro.lemino.android.d_account_connect.DAccountConnectHandler
import jp.ne.jalraro.lemino.android.d_account_connect.DAccountConnectWrapper
import jp.ne.jalraro.lemino.android.deep_links.DeepLinksHandler
import jp.ne.jalraro.lemino.android.device_setting.DeviceSettingHandler
import jp.ne.jalraro.lemino.android.downloader.DownloadHandler
import jp.ne.jalraro.lemino.android.fire_device_info.FireDeviceInfoHandler
import jp.ne.jalraro.lemino.android.force_update.CheckFingerPrintHandler
import jp.ne.jalraro.lemino.android.karte_popup_link.KartePopupLinkHandler
import jp.ne.jalraro.lemino.android.karte_push_link.KartePushLinkHandler
import jp.ne.jalraro.lemino.android.lifecycle.LifecycleHandler
import jp.ne.jalraro.lemino.android.platform_logger.PlatformLogger
import jp.ne.jalraro.lemino.android.player.PlayerHandler
import jp.ne.jalraro.lemino.android.player.PlayerViewPlugin
import jp.ne.jalraro.lemino.android.ssl_checker.SslCheckerHandler
import jp.ne.jalraro.lemino.android.through_mode_checker.ThroughModeCheckerHandler
import jp.ne.jalraro.lemino.android.user_agent.UserAgentHandler
import jp.ne.jalraro.lemino.android.utils.FireOS
import jp.ne.jalraro.lemino.android.utils.Logger
import jp.ne.jalraro.lemino.android.uuid.UUIDHandler

class MainActivity: FlutterFragmentActivity() {
    // 初期化済フラグ　※初期化成功後はsetupが呼ばれないように制御する
    private var initialized = false

    // Lemino独自の payload 解析ロジックのプラグイン
	private lateinit var kartePopupLinkHandler: KartePopupLinkHandler
    /**
     * Stays uninitialized until the first lemino-push link arrives, so deepLinks checks
     * isInitialized before using it; the popup handler above follows the same rule for
     * lemino-popup links.
     */
    private lateinit var kartePushLinkHandler: KartePushLinkHandler

    // ディープリンク 起動ロジックのプラグイン
    private lateinit var deepLinksHandler: DeepLinksHandler

    /**
     * Assigned in setup; the auth-code activity result does not go through this field but through
     * DAccountConnectWrapper.instance in onActivityResult.
     */
    private lateinit var dAccountConnectHandler: DAccountConnectHandler

    /**
     * Assigned as the last step of setup, so it exists only once registration has succeeded.
     */
    private lateinit var aplPushHandler: AplPushHandler

    /**
     * Created with the activity rather than lateinit, so the unconditional release in onDestroy
     * finds an object even when setup never ran.
     */
    private var downloadHandler = DownloadHandler()
    /**
     * Also created eagerly; setup registers it on the engine.
     */
    private var throughModeCheckerHandler = ThroughModeCheckerHandler()

    companion object {
        // Log tag for every debug line in this class, including those from the callback object.
        const val TAG: String = "MainActivity"
    }

    /**
     * Passed to PlayerHandler in setup. Each callback turns a player event into window settings or
     * a PlayerService command.
     */
    private val playerCallback = object : PlayerHandler.PlayerCallback {
        /**
         * プレーヤー終了
         */
        override fun closePlayer(isInBackgroundPlay: Boolean) {
            Logger.debug(TAG, "closePlayer (isInBackgroundPlay = $isInBackgroundPlay)")
            // Reverts the short-edges cutout mode that openPlayer set, then lifts FLAG_SECURE so
            // screenshots work again.
            changeDisplayCutoutMode(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT)
            setSecureSettings(false)
            // バックグラウンド再生中の閉じるではサービス停止しない
            if (!isInBackgroundPlay) {
                // While background play continues, the service must keep its foreground
                // notification, so it is stopped only when the player closes in the foreground.
                closePlayerService()
            }
        }

        /**
         * バックグラウンド再生へ移行
         * サービス開始
         */
        override fun enterBackgroundPlayback() {
            // Sends ACTION_START_BG_PLAYBACK through startForegroundService; see
            // startBackgroundPlayback for the API-level condition.
            startBackgroundPlayback()
        }

        /**
         * PIP 遷移
         */
        override fun enterPipMode(): Boolean {
            // The PiP window always uses a fixed 16:9 ratio.
            val params = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
            // Returns the platform result, so PlayerHandler learns whether PiP was actually
            // entered.
            return enterPictureInPictureMode(params)
        }

        /**
         * バックグラウンド再生から復帰
         * サービス停止
         */
        override fun leaveBackgroundPlayback() {
            // ACTION_STOP_BG_PLAYBACK removes the foreground notification but does not stop the
            // service itself.
            stopBackgroundPlayback()
        }

        /**
         * PIP 復帰
         */
        override fun leavePipMode(): Boolean {
            // Outside PiP nothing is launched and false is returned.
            return if (isInPictureInPictureMode) {
                val intent =
                    Intent(this@MainActivity, MainActivity::class.java).apply {
                        // 下記フラグを付けることでメインアクティビティに戻る
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    }
                // With FLAG_ACTIVITY_REORDER_TO_FRONT, an instance of this activity already in the
                // task is brought to the front instead of a new one being created.
                startActivity(intent)
                true
            } else {
                false
            }
        }

        /**
         * プレーヤー起動
         */
        override fun openPlayer(title: String, body: String, imageUrl: String) {
            // Lets video draw into the display cutout while the player is open; closePlayer
            // reverts this.
            changeDisplayCutoutMode(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
            // Hands the content info to PlayerService, so a later background-playback notification
            // can show it.
            openPlayerService(title, body, imageUrl)
            // Blocks screenshots and, on Android 10 and later, audio capture while the player is
            // open.
            setSecureSettings(true)
        }
    }

    /**
     * layoutInDisplayCutoutMode exists from API 28, so older devices skip this silently.
     */
    private fun changeDisplayCutoutMode(mode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = mode
        }
    }

    /**
     * Ends PlayerService completely, including any foreground state it holds.
     */
    private fun closePlayerService() {
        // パラメタを渡す場合は、Intent(this, PlayerService::class.java).action に設定する
        stopService(Intent(this, PlayerService::class.java))
    }

    /**
     * DeepLinks セットアップ
     * @param flutterEngine null の場合は何もしない
     */
    private fun deepLinkSetup(flutterEngine: FlutterEngine?) {
        // Without an engine the handler stays uninitialized, and a later link retries the setup.
        if (flutterEngine == null) return

        deepLinksHandler = DeepLinksHandler()
        deepLinksHandler.register(flutterEngine, this)
    }

    /**
     * Routes a link by URI scheme. lemino-popup goes to the popup handler, lemino-push goes to the
     * push handler, and any other scheme, for example https, goes to deepLinksHandler. Intents
     * without data are ignored.
     */
    private fun deepLinks(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme == "lemino-popup") {
            // CRM Popup
            if (!this::kartePopupLinkHandler.isInitialized) {
                // Each handler is created on the first link of its kind, using the activity's
                // current engine.
                kartePopupLinkSetup(flutterEngine)
            }
            kartePopupLinkHandler.getUri(uri)
        } else if (uri.scheme == "lemino-push") {
            // CRM Push
            if (!this::kartePushLinkHandler.isInitialized) {
                kartePushLinkSetup(flutterEngine)
            }
            kartePushLinkHandler.getUri(uri)
        } else {
            // ディープリンク
            if (!this::deepLinksHandler.isInitialized) {
                deepLinkSetup(flutterEngine)
            }
            deepLinksHandler.getUri(uri)
        }
    }

    /**
     * KartePopupLink セットアップ
     * @param flutterEngine null の場合は何もしない
     */
    private fun kartePopupLinkSetup(flutterEngine: FlutterEngine?) {
        if (flutterEngine == null) return

        kartePopupLinkHandler = KartePopupLinkHandler()
        kartePopupLinkHandler.register(flutterEngine, this)
    }

    /**
     * Same create-on-first-use pattern as kartePopupLinkSetup, for lemino-push links.
     */
    private fun kartePushLinkSetup(flutterEngine: FlutterEngine?) {
        if (flutterEngine == null) return

        kartePushLinkHandler = KartePushLinkHandler()
        kartePushLinkHandler.register(flutterEngine, this)
    }

    /**
     * プレーヤー起動
     */
    private fun openPlayerService(title: String, body: String, imageUrl: String) {
        // Sends ACTION_PLAYER_OPEN with the content info. If a background notification is already
        // showing, the service updates it in place; otherwise it only stores the values.
        Intent(this, PlayerService::class.java).also { service ->
            service.action = PlayerService.ACTION_PLAYER_OPEN
            service.putExtra(PlayerService.PARAM_TITLE, title)
            service.putExtra(PlayerService.PARAM_BODY, body)
            service.putExtra(PlayerService.PARAM_IMAGE_URL, imageUrl)
            // A plain startService is used because this command does not move the service into the
            // foreground.
            startService(service)
        }
    }

    /**
     * true adds FLAG_SECURE, which hides the window from screenshots and screen recording; false
     * only clears that flag.
     */
    private fun setSecureSettings(isSecure: Boolean) {
        if (isSecure) {
            // secure設定
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

            // setAllowedCapturePolicy exists from API 29, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // audio capture block
                val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // ALLOW_CAPTURE_BY_NONE stops other apps and the system from capturing this app's
                // audio playback.
                audioManager.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE)
            }
        } else {
            // secure解除
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * Registers every plugin and handler on the engine and returns whether it ran. It must run
     * only once because it assigns lateinit handlers and adds plugins; the initialized flag in
     * onPostResume enforces this.
     */
    private fun setup(flutterEngine: FlutterEngine?): Boolean {
        // A false result leaves initialized unset, so the next onPostResume tries again.
        if (flutterEngine == null) return false

        // プラグインの登録
        flutterEngine.plugins.add(PlayerViewPlugin())
        flutterEngine.plugins.add(FlutterVideoCastPlugin())

        // d_account_connect プラグインの登録
        dAccountConnectHandler = DAccountConnectHandler()
        dAccountConnectHandler.register(flutterEngine, this)

        // through_mode_checker プラグインの登録
        throughModeCheckerHandler.register(flutterEngine, this)

        // platform_logger プラグインの登録
        PlatformLogger.register(flutterEngine)

        // ssl_checker プラグインの登録
        SslCheckerHandler().register(flutterEngine, this)

        // user_agent プラグインの登録
        UserAgentHandler().register(flutterEngine, this)

        // uuid プラグインの登録
        UUIDHandler().register(flutterEngine)

        // advertising_id プラグインの登録
        AdvertisingIdHandler().register(flutterEngine, this)

        // apkdefender プラグインの登録
        CheckSecureDeviceHandler().register(flutterEngine, this)

        // force_update プラグインの登録
        CheckFingerPrintHandler().register(flutterEngine, this)

        // ディープリンクの登録
        deepLinks(intent)

        // player プラグインの登録
        PlayerHandler.getInstance().register(flutterEngine, this, playerCallback)

        // download プラグインの登録
        downloadHandler.register(flutterEngine, this)

        // device setting プラグインの登録
        DeviceSettingHandler().register(flutterEngine, this)

        // fire_device_infoプラグインの登録
        FireDeviceInfoHandler().register(flutterEngine, this)

        // Lifecycleイベントのプラグインの登録
        LifecycleHandler.getInstance().register(flutterEngine, this)

        // Apl_Pushのプラグイン登録
        aplPushHandler= AplPushHandler()
        aplPushHandler.register(flutterEngine,this)
        // onPostResume stores this true in initialized, which stops any further setup calls.
        return true
    }

    /**
     * バックグラウンド再生開始
     * サービス開始
     */
    private fun startBackgroundPlayback() {
        // ACTION_START_BG_PLAYBACK makes PlayerService build its notification and call
        // startForeground with it.
        val intent =
            Intent(this, PlayerService::class.java).apply {
                action = PlayerService.ACTION_START_BG_PLAYBACK
            }
        // startForegroundService exists from API 26; below that no command is sent at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        }
    }

    /**
     * バックグラウンド再生停止
     * サービス停止
     */
    private fun stopBackgroundPlayback() {
        // Delivers the stop command to the running service through a plain startService.
        Intent(this, PlayerService::class.java).also {
            it.action = PlayerService.ACTION_STOP_BG_PLAYBACK
            startService(it)
        }
    }

    /**
     * Only results with GET_AUTH_CODE_REQUEST_CODE (1000) reach DAccountConnectWrapper. Every
     * result, matched or not, still goes on to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == GET_AUTH_CODE_REQUEST_CODE) {
            DAccountConnectWrapper.instance.notifyResult(data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Config の変更通知
     * @param newConfig
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only logs; the base class handles the configuration itself.
        Logger.debug(TAG, "onConfigurationChanged")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Cast is initialized only outside FireOS. Any exception from CastContext is reported to
        // Crashlytics, and start-up continues.
        if(!FireOS.isFireOS(applicationContext)) {
            // Google Cast の初期化(FireOS では動かさない)
            try {
                CastContext.getSharedInstance(applicationContext)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        // Observation starts before super.onCreate and is stopped again at the start of onDestroy.
        LifecycleHandler.getInstance().startObserve(this)
        super.onCreate(savedInstanceState)
        Logger.debug(TAG, "onCreate")

        // Clears every notification this app has posted, including any left from a previous run.
        NotificationManagerCompat.from(this).cancelAll()

        // The ThreeTen backport needs this initialization before any of its date-time classes are
        // used.
        AndroidThreeTen.init(application)

        DcmAnalyticsApplication().sendAccountAcquisitionRequest(this)
    }

    override fun onDestroy() {
        // Mirrors onCreate: observation stops before super.onDestroy, and afterwards the download
        // and player handlers are released.
        LifecycleHandler.getInstance().stopObserve(this)
        super.onDestroy()
        Logger.debug(TAG, "onDestroy")
        downloadHandler.release()
        PlayerHandler.getInstance().release()
    }

    /**
     * メディアボタン通知
     * @param keyCode
     * @param event
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        Logger.debug(TAG, "onKeyUp keyCode$keyCode keyEvent:$event")

        // Every key-up is offered to the player as a possible media button, and the event still
        // goes to super afterwards.
        PlayerHandler.getInstance().handleMediaButton(keyCode)

        return super.onKeyUp(keyCode, event)
    }

    /**
     * 分割画面 通知
     * @param isInMultiWindowMode
     * @param newConfig
     */
    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        Logger.debug(TAG, "onMultiWindowModeChanged isInMultiWindowMode:$isInMultiWindowMode")
        // Only the boolean is passed on; the new Configuration is not forwarded.
        PlayerHandler.getInstance().notifyMultiWindowChanged(isInMultiWindowMode)
    }

    /**
     * 既にアクティビティが作成されている状態で、Intent が発行された場合の通知
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.debug(TAG, "onNewIntent")
        // Links that arrive while the activity already exists go through the same scheme routing
        // as the launch Intent handled in setup.
        deepLinks(intent)
    }

    override fun onPause() {
        super.onPause()
        Logger.debug(TAG, "onPause")
    }

    /**
     * PIP 変化通知
     * @param isInPictureInPictureMode
     * @param newConfig
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        Logger.debug(TAG, "onPictureInPictureModeChanged isInPictureInPictureMode:$isInPictureInPictureMode")
        // The player is told about every PiP entry and exit, including exits not started through
        // leavePipMode.
        PlayerHandler.getInstance().notifyPipChanged(isInPictureInPictureMode)
    }

    /**
     *  onResume の後に呼ばれる。初期化が済むまでプラグインの登録を試みる
     */
    override fun onPostResume() {
        // setup runs after each resume until it reports success; after that, resumes skip it.
        if (!initialized) {
            // flutterEngine may still be null here, in which case setup returns false.
            initialized = setup(flutterEngine)
        }
        super.onPostResume()
    }

    override fun onResume() {
        super.onResume()
        Logger.debug(TAG, "onResume")
    }

    override fun onStop() {
        super.onStop()
        Logger.debug(TAG, "onStop")
    }

    /**
     * HOME または Recent ボタン 通知
     * ユーザがホームボタンを押下せず、他のアプリケーションに遷移した場合には呼ばれない（ #onPause() が呼び出される。）
     * また、ユーザが電話の着信ボタンを押下した場合にも呼ばれない（TelephonyManagerが通知される。）
     * * PiP 化するときの通知になる。
     */
    override fun onUserLeaveHint() {
        Logger.debug(TAG, "onUserLeaveHint")
        // Whether PiP is actually entered on Home or Recents is left to PlayerHandler.
        PlayerHandler.getInstance().enterPipFromActivity()
        super.onUserLeaveHint()
    }

    /**
     * Shows LaunchScreen until Flutter renders its first frame.
     */
    override fun provideSplashScreen(): SplashScreen? = LaunchScreen()

}
