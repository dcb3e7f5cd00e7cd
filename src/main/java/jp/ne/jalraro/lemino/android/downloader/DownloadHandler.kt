/*
 * Bridges the Flutter download channel to DownloadService and to MediaPlayer's license calls.
 * Incoming calls are dispatched by method name. Start, stop/cancel and chunk start become Intents
 * to DownloadService carrying the cid, directory and manifest URL. Chunk start also needs the
 * bound service to hand over the chunk lists. register must run first: it stores the context,
 * creates the channel and binds the service. On connection, the service instance registers this
 * object as its download listener. Download events and license results return to Dart as channel
 * invocations, and license results are first posted to the main looper.
 */
package jp.ne.jalraro.lemino.android.downloader

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.android.exoplayer2.C
import ini.dcm.mediaplayer.MediaPlayer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import loader.StringLookup

/**
 * Flutter⇔ダウンロード処理の橋渡しを行うクラス
 */
class DownloadHandler : DownloadListener, MediaPlayer.OnLicenseAcquiredListener {
    private var mContext: Context? = null
    private var mService: DownloadService? = null
    private var mMethodChannel: MethodChannel? = null
    // ライセンス取得時に送るAssertion
    private var mAssertion: String? = null
    /**
     * Records whether bindService accepted the binding. unbindDownloadService does nothing while
     * this is false.
     */
    private var mIsBound = false
    private val mConnection: ServiceConnection = object : ServiceConnection {
        /**
         * サービスと接続状態になった時に呼び出されるメソッド。
         */
        override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
            // The cast relies on the binder being the in-process DownloadServiceBinder.
            mService = (binder as DownloadService.DownloadServiceBinder).getService()
            mService?.setDownloadListener(this@DownloadHandler)
        }

        /**
         * サービスの接続が切れた時に呼び出されるメソッド。
         * 意図しない終了が呼ばれた場合にのみ、呼ばれる。
         */
        override fun onServiceDisconnected(componentName: ComponentName) {
            // With mService null, startChunkDownload replies with an error until
            // onServiceConnected runs again.
            mService = null
            mIsBound = false
        }
    }

    fun register(flutterEngine: FlutterEngine, context: Context) {
        mContext = context
        setMethodChannel(flutterEngine)
        // The channel exists before binding starts, so calls can arrive while mService is still
        // null.
        bindDownloadService()
    }

    /**
     * メソッドチャンネルの設定処理。
     * 下記チャンネル設定、メソッド定義を行う。
     *  @param   flutterEngine flutterエンジン
     */
    private fun setMethodChannel(flutterEngine: FlutterEngine) {
        mMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DOWNLOAD_CHANNEL).apply {
            setMethodCallHandler { call, result -> onMethodChannelCall(call, result) }
        }
    }

    /**
     * ライセンス取得完了後に実行する処理。
     */
    private fun onLicenseAcquiredRun(errorCode: Int) {
        mMethodChannel?.invokeMethod(DL_FUNC_ON_LICENSE_ACQUIRED, mapOf(PARAM_ERROR_CODE to errorCode))
    }

    /**
     * ダウンロード用サービスへバインドする。
     */
    private fun bindDownloadService() {
        val context = mContext ?: return
        // BIND_AUTO_CREATE creates the service if it is not running.
        mIsBound = context.bindService(Intent(context, DownloadService::class.java), mConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * アプリ終了時に実行する処理。
     */
    fun release() {
        unbindDownloadService()
        // Clearing the handler stops further Dart calls from reaching this object.
        mMethodChannel?.setMethodCallHandler(null)
    }

    /**
     * ダウンロード用サービスをunbindする。
     */
    private fun unbindDownloadService() {
        if (!mIsBound) return
        mContext?.unbindService(mConnection)
        mIsBound = false
        mService = null
    }

    /**
     * 引数のコンテンツID・保存先・MPDのURLを付けて、ダウンロード用サービスへ指示を送る。
     */
    private fun sendServiceCommand(action: String, call: MethodCall) {
        val context = mContext ?: return
        // Each call starts the service with the given action. Arguments missing from the call are
        // put as null extras.
        context.startService(Intent(context, DownloadService::class.java).setAction(action)
            .putExtra(DownloadService.EXTRA_CID, call.argument<String>(PARAM_CID))
            .putExtra(DownloadService.EXTRA_DIR_PATH, call.argument<String>(PARAM_DL_PATH))
            .putExtra(DownloadService.EXTRA_MPD, call.argument<String>(PARAM_MANIFEST_URL)))
    }

    /**
     * メソッドチャンネルで呼ばれた時の振り分けを行う。
     * @param   call 呼び出すメソッド情報と引数・パラメータ等を持ってるデータ（引数、メソッド名等）
     * @param   result 返値（成功・失敗、返す文字列）
     */
    private fun onMethodChannelCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            DL_FUNC_START -> startDownload(call, result)
            // Cancel and stop are handled identically.
            DL_FUNC_CANCEL, DL_FUNC_STOP -> stopDownload(call, result)
            DL_FUNC_REMOVE_LICENSE -> removeLicense(call, result)
            DL_FUNC_UPDATE_ASSERTION -> updateAssertion(call, result)
            DL_FUNC_CHUNK_START -> startChunkDownload(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * DL_FUNC_START のメソッドチャンネルで受けとる処理
     * @param   call download用のURLセットする
     * @param   result 返値
     */
    private fun startDownload(call: MethodCall, result: MethodChannel.Result) {
        // The service command and the license request run independently of each other. The license
        // request uses whatever assertion was last stored by updateAssertion.
        sendServiceCommand(DownloadService.ACTION_START_DOWNLOAD, call)
        // オフライン再生用のライセンスを取得する（結果は onLicenseAcquired で返す）
        MediaPlayer.acquireLicense(mContext, C.WIDEVINE_UUID, call.argument(PARAM_MANIFEST_URL),
            call.argument(PARAM_LICENSE_URL), null, mAssertion, this)
        // Success only means the work was queued. Download and license outcomes arrive later as
        // channel invocations.
        result.success(null)
    }

    /**
     * チャンクデータをダウンロードする。
     *
     * call　download用のURLセットする
     */
    private fun startChunkDownload(call: MethodCall, result: MethodChannel.Result) {
        // Without a connected service, replies with an error code of PREFIX_ERR_CODE followed by
        // -2, with TAG as the message.
        val service = mService ?: return result.error(PREFIX_ERR_CODE + DLReturnCode.ERR_ILLEGAL_STATE.value, TAG, null)
        // The lists are handed over before the start command is sent. Null lists become empty, and
        // Dart numbers, whether Int or Long, become Long.
        service.setChunkList(
            call.argument(PARAM_CID) ?: "",
            call.argument(PARAM_DL_PATH) ?: "",
            ArrayList(call.argument<List<String?>>(PARAM_CHUNK_URL).orEmpty()),
            ArrayList(call.argument<List<String?>>(PARAM_CHUNK_PATH).orEmpty()),
            call.argument<List<Number?>>(PARAM_CHUNK_DUR).orEmpty().mapTo(ArrayList()) { it?.toLong() }
        )
        sendServiceCommand(DownloadService.ACTION_START_CHUNK_DOWNLOAD, call)
        result.success(null)
    }

    /**
     * ダウンロードを停止する。
     * @param  call メソッド情報
     * @param  result 返値
     */
    private fun stopDownload(call: MethodCall, result: MethodChannel.Result) {
        sendServiceCommand(DownloadService.ACTION_STOP_DOWNLOAD, call)
        result.success(null)
    }

    /**
     * ライセンスを削除する。
     * @param   call メソッド情報
     * @param   result 返値
     */
    private fun removeLicense(call: MethodCall, result: MethodChannel.Result) {
        MediaPlayer.removeLicense(mContext, call.argument(PARAM_MANIFEST_URL))
        result.success(null)
    }

    /**
     * Assertionを更新する。
     * @param   call Assertionを取得する
     * @param   result 返値
     */
    private fun updateAssertion(call: MethodCall, result: MethodChannel.Result) {
        // A missing argument stores null, which clears the assertion for later license requests.
        mAssertion = call.argument(PARAM_ASSERTION)
        result.success(null)
    }

    /**
     * ダウンロードイベント処理
     *
     * @param event ダウンロードイベントの種類
     */
    override fun onDownloadEvent(event: DLEvent, cid: String, arg1: Any?, arg2: Any?, arg3: Any?) {
        val args = mutableMapOf<String, Any?>(PARAM_CID to cid)
        // Completion (3) and stop (4) both invoke DL_FUNC_DOWNLOAD_STOPPED with the raw event
        // value. Every error event invokes DL_FUNC_DOWNLOAD_ERROR with PREFIX_ERR_CODE prepended,
        // for example PREFIX_ERR_CODE followed by 40102 for ERR_SEGMENT_FAILED.
        val method = when (event) {
            DLEvent.MANIFEST_DOWNLOADED -> {
                (arg1 as? ManifestInfo)?.let {
                    // For a manifest, PARAM_DL_PATH carries the saved MPD file's path rather than
                    // the download directory. The lists are sent as stored in the ManifestInfo.
                    args[PARAM_DL_PATH] = it.mpdPath
                    args[PARAM_CHUNK_URL] = it.chunkUrlList
                    args[PARAM_CHUNK_PATH] = it.chunkPathList
                    args[PARAM_CHUNK_DUR] = it.chunkDurationList
                    args[PARAM_CHUNK_TIME] = it.chunkTimeUsList
                }
                DL_FUNC_MANIFEST_DOWNLOADED
            }
            // 進捗：ダウンロード済みの再生時間
            DLEvent.SEGMENT_DOWNLOADED -> DL_FUNC_SEGMENT_DOWNLOADED.also { args[PARAM_CHUNK_TIME] = arg1 }
            // 完了・中断はイベントの値で区別する
            DLEvent.DOWNLOAD_COMPLETED, DLEvent.DOWNLOAD_STOPPED -> DL_FUNC_DOWNLOAD_STOPPED.also { args[PARAM_ERROR_CODE] = event.value }
            else -> DL_FUNC_DOWNLOAD_ERROR.also { args[PARAM_ERROR_CODE] = PREFIX_ERR_CODE + event.value }
        }
        // Before register has created the channel, the event is dropped.
        mMethodChannel?.invokeMethod(method, args)
    }

    /**
     * ライセンス取得後に呼ばれる。
     * レスポンス、エラー等をFlutter側に返す。
     *
     * @param   errorCode MediaPlayerが返すコードのまま
     * @param   response  レスポンス
     * @param   throwable 例外
     */
    override fun onLicenseAcquired(
        errorCode: Int,
        response: MediaPlayer.OnLicenseAcquiredListener.HttpResponse?,
        throwable: Throwable?
    ) {
        // Only errorCode is forwarded; response and throwable are not. Posting to the main looper
        // makes the channel call on the main thread, whatever thread delivers the callback.
        Handler(Looper.getMainLooper()).post { onLicenseAcquiredRun(errorCode) }
    }

    /**
     * The channel and method names are looked up through StringLookup when the companion
     * initializes, so a Dart call matches only those runtime values.
     */
    companion object {
        private val TAG = DownloadHandler::class.java.simpleName

        // メソッドチャンネル名
        private val DOWNLOAD_CHANNEL = StringLookup.get("DOWNLOAD_CHANNEL")

        // メソッドチャンネルメソッド名セット
        private val DL_FUNC_START = StringLookup.get("DL_FUNC_START")
        private val DL_FUNC_CANCEL = StringLookup.get("DL_FUNC_CANCEL")
        private val DL_FUNC_STOP = StringLookup.get("DL_FUNC_STOP")
        private val DL_FUNC_REMOVE_LICENSE = StringLookup.get("DL_FUNC_REMOVE_LICENSE")
        private val DL_FUNC_UPDATE_ASSERTION = StringLookup.get("DL_FUNC_UPDATE_ASSERTION")
        private val DL_FUNC_ON_LICENSE_ACQUIRED = StringLookup.get("DL_FUNC_ON_LICENSE_ACQUIRED")
        private val DL_FUNC_CHUNK_START = StringLookup.get("DL_FUNC_CHUNK_START")

        // flutterへ返す引数セット
        private val DL_FUNC_SEGMENT_DOWNLOADED = StringLookup.get("DL_FUNC_SEGMENT_DOWNLOADED")
        private val DL_FUNC_MANIFEST_DOWNLOADED = StringLookup.get("DL_FUNC_MANIFEST_DOWNLOADED")
        private val DL_FUNC_DOWNLOAD_ERROR = StringLookup.get("DL_FUNC_DOWNLOAD_ERROR")
        private val DL_FUNC_DOWNLOAD_STOPPED = StringLookup.get("DL_FUNC_DOWNLOAD_STOPPED")

        // メソッドチャンネル引数セット
        private val PARAM_CID = StringLookup.get("PARAM_CID")
        private val PARAM_ASSERTION = StringLookup.get("PARAM_ASSERTION")
        private val PARAM_MANIFEST_URL = StringLookup.get("PARAM_MANIFEST_URL")
        private val PARAM_LICENSE_URL = StringLookup.get("PARAM_LICENSE_URL")
        private val PARAM_DL_PATH = StringLookup.get("PARAM_DL_PATH")
        private val PARAM_CHUNK_URL = StringLookup.get("PARAM_CHUNK_URL")
        private const val PARAM_CHUNK_DATA = ""
        private val PARAM_CHUNK_DUR = StringLookup.get("PARAM_CHUNK_DUR")
        private val PARAM_CHUNK_PATH = StringLookup.get("PARAM_CHUNK_PATH")
        private val PARAM_CHUNK_TIME = StringLookup.get("PARAM_CHUNK_TIME")
        private val PARAM_ERROR_CODE = StringLookup.get("PARAM_ERROR_CODE")
        private const val PREFIX_ERR_CODE = ""
    }
}
