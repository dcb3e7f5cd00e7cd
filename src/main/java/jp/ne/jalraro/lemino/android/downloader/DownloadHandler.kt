package jp.ne.jalraro.lemino.android.downloader

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import ini.dcm.mediaplayer.MediaPlayer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter⇔ダウンロード処理の橋渡しを行うクラス
 */
class DownloadHandler : DownloadListener, MediaPlayer.OnLicenseAcquiredListener {
    private var mContext: Context? = null
    private var mService: DownloadService? = null
    private var mMethodChannel: MethodChannel? = null
    /**
     * Bound flag, starting false. It is kept apart from mService, which may still be null while
     * binding is pending.
     */
    private var mIsBound = false
    /**
     * Android calls onServiceDisconnected only when the connection is lost unexpectedly, not after
     * unbindService, so normal cleanup in release cannot rely on it.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        /**
         * サービスと接続状態になった時に呼び出されるメソッド。
         */
        override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
        }

        /**
         * サービスの接続が切れた時に呼び出されるメソッド。
         * 意図しない終了が呼ばれた場合にのみ、呼ばれる。
         */
        override fun onServiceDisconnected(componentName: ComponentName) {
        }
    }

    /**
     * Takes both the engine and a Context, which are needed for the channel and the service
     * binding respectively.
     */
    fun register(flutterEngine: FlutterEngine, context: Context) {
    }

    /**
     * メソッドチャンネルの設定処理。
     * 下記チャンネル設定、メソッド定義を行う。
     *  @param   flutterEngine flutterエンジン
     */
    private fun setMethodChannel(flutterEngine: FlutterEngine) {
    }

    /**
     * ライセンス取得完了後に実行する処理。
     */
    private fun onLicenseAcquiredRun(errorCode: Int) {
    }

    /**
     * ダウンロード用サービスへバインドする。
     */
    private fun bindDownloadService() {
    }

    /**
     * アプリ終了時に実行する処理。
     */
    fun release() {
    }

    /**
     * ダウンロード用サービスをunbindする。
     */
    private fun unbindDownloadService() {
    }

    /**
     * メソッドチャンネルで呼ばれた時の振り分けを行う。
     * @param   call 呼び出すメソッド情報と引数・パラメータ等を持ってるデータ（引数、メソッド名等）
     * @param   result 返値（成功・失敗、返す文字列）
     */
    private fun onMethodChannelCall(call: MethodCall, result: MethodChannel.Result) {
    }

    /**
     * DL_FUNC_START のメソッドチャンネルで受けとる処理
     * @param   call download用のURLセットする
     * @param   result 返値
     */
    private fun startDownload(call: MethodCall, result: MethodChannel.Result) {
    }

    /**
     * チャンクデータをダウンロードする。
     *
     * call　download用のURLセットする
     */
    private fun startChunkDownload(call: MethodCall, result: MethodChannel.Result) {
    }

    /**
     * ダウンロードを停止する。
     * @param  call メソッド情報
     * @param  result 返値
     */
    private fun stopDownload(call: MethodCall, result: MethodChannel.Result) {
    }

    /**
     * ライセンスを削除する。
     * @param   call メソッド情報
     * @param   result 返値
     */
    private fun removeLicense(call: MethodCall, result: MethodChannel.Result) {
    }

    /**
     * Assertionを更新する。
     * @param   call Assertionを取得する
     * @param   result 返値
     */
    private fun updateAssertion(call: MethodCall, result: MethodChannel.Result) {
    }

    /**
     * ダウンロードイベント処理
     *
     * @param event ダウンロードイベントの種類
     */
    override fun onDownloadEvent(event: DLEvent, cid: String, arg1: Any?, arg2: Any?, arg3: Any?) {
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
        response: MediaPlayer.OnLicenseAcquiredListener.HttpResponse,
        throwable: Throwable
    ) {
    }

    /**
     * The channel name and method names must match the Dart side's strings exactly, or calls from
     * Flutter will not be matched to any branch.
     */
    companion object {
        private val TAG = DownloadHandler::class.java.simpleName

        // メソッドチャンネル名
        private const val DOWNLOAD_CHANNEL = ""

        // メソッドチャンネルメソッド名セット
        private const val DL_FUNC_START = ""
        private const val DL_FUNC_CANCEL = ""
        private const val DL_FUNC_STOP = ""
        private const val DL_FUNC_REMOVE_LICENSE = ""
        private const val DL_FUNC_UPDATE_ASSERTION = ""
        private const val DL_FUNC_ON_LICENSE_ACQUIRED = ""
        private const val DL_FUNC_CHUNK_START = ""

        // flutterへ返す引数セット
        private const val DL_FUNC_SEGMENT_DOWNLOADED = ""
        /**
         * These are the names of methods invoked on the Dart side, so they must match the handlers
         * registered there.
         */
        private const val DL_FUNC_MANIFEST_DOWNLOADED = ""
        private const val DL_FUNC_DOWNLOAD_ERROR = ""
        private const val DL_FUNC_DOWNLOAD_STOPPED = ""

        // メソッドチャンネル引数セット
        private const val PARAM_CID = ""
        /**
         * These are argument map keys, and Kotlin and Dart must use identical keys or the values
         * read back as null.
         */
        private const val PARAM_ASSERTION = ""
        private const val PARAM_MANIFEST_URL = ""
        private const val PARAM_LICENSE_URL = ""
        private const val PARAM_DL_PATH = ""
        private const val PARAM_CHUNK_URL = ""
        private const val PARAM_CHUNK_DATA = ""
        private const val PARAM_CHUNK_DUR = ""
        private const val PARAM_CHUNK_PATH = ""
        private const val PARAM_CHUNK_TIME = ""
        private const val PARAM_ERROR_CODE = ""
        private const val PREFIX_ERR_CODE = ""
    }
}
