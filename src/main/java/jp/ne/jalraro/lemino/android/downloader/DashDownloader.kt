package jp.ne.jalraro.lemino.android.downloader

import android.content.Context
import jp.ne.jalraro.lemino.android.downloader.DashDownloadTask.DashDownloadListener

/**
 * ダウンローダークラス。
 *
 * ダウンロードに必要な処理（タスク生成、起動、管理）を行う。
 *
 */
class DashDownloader(context: Context) {
    /**
     * ステータス。ステータスによって実行可能な処理を切り分ける
     */
    private enum class State {
        /**
         * 初期状態
         */
        NONE,

        /**
         * ダウンロード中
         */
        DOWNLOAD,

        /**
         * 停止中
         */
        STOP,

        /**
         * 破棄処理中
         */
        DESTROY
    }

    /**
     * コンテキスト
     */
    private var mContext = context

    /**
     * ステータス
     */
    private var mState: State = State.NONE
    /**
     * Task, request and listener all start null, so code touching them must handle that.
     */
    private var mTask: DashDownloadTask? = null
    private var mRequest: DLRequest? = null
    private var mListener: DownloadListener? = null

    /**
     * タスクオブジェクトからのイベントリスナー
     * ダウンロードイベントはこのクラスを経由して、呼び出し元に返す。
     */
    private val mDashDownloadListener: DashDownloadListener

    /**
     * ダウンロードの開始
     *
     * @param request 情報を設定したインスタンス
     * @param listener DownloadListenerのインスタンス
     * @return 処理結果のコード
     */
    fun start(request: DLRequest, listener: DownloadListener): DLReturnCode {
        // Callers treat anything other than ERR_NONE as meaning the download did not start.
        return DLReturnCode.ERR_UNKNOWN
    }

    /**
     * ダウンロード済みのコンテンツを再生するために、
     * 追加チャンクを取得する。
     *
     * @param request 情報を設定したインスタンス
     * @param listener DownloadListenerのインスタンス
     * @return 処理結果のコード
     */
    fun startChunk(request: DLRequest, listener: DownloadListener) : DLReturnCode {
        return DLReturnCode.ERR_UNKNOWN
    }

    /**
     * ダウンロードを停止する
     */
    fun stop(): DLReturnCode {
        return DLReturnCode.ERR_UNKNOWN
    }

    /**
     * ダウンロードオブジェクトの破棄
     *
     */
    fun destroy(): DLReturnCode {
        return DLReturnCode.ERR_UNKNOWN
    }

    /**
     * 引数で指定したイベントをリスナーに通知する。
     *
     * @param event     イベント
     * @param  arg1,arg2,arg3 引数（イベントによって色んなものを入れる）
     */
    private fun notifyDownloadEvent(event: DLEvent, cid:String, arg1: Any, arg2: Any, arg3: Any) {
    }

    /**
     * ステータス判定：処理中断ステータス
     *
     * @return true=中断
     */
    private fun isStop(): Boolean {
        var isStop = false
        return isStop
    }

    /**
     * ステータス判定：オブジェクト破棄ステータス
     * @return true=破棄
     */
    private fun isDestroy(): Boolean {
        var isDestroy = false
        return isDestroy
    }

    companion object {
        /**
         * The simple class name, kept as a tag string.
         */
        private val TAG = DashDownloader::class.java.simpleName
    }

    /**
     * コンストラクタ
     */
    init {
        // Built once per downloader in init, so every task this instance starts reports to this
        // same object, which then hands the events on to the caller.
        mDashDownloadListener = object : DashDownloadListener {
            /**
             * MPDダウンロード完了時に呼び出される。
             */
            override fun onMpdDownloaded(cid: String?, manifest: ManifestInfo?) {
            }

            /**
             * セグメントダウンロード完了時に呼び出される。
             */
            override fun onSegmentDownloaded(cid: String?, chunk: ChunkInfo?) {
            }

            /**
             * 全てのセグメントデータのダウンロード完了時に呼び出される。
             */
            override fun onDownloadCompleted(cid: String?) {
            }

            /**
             * MPDダウンロードに失敗した場合に呼び出される。
             */
            override fun onMpdFailed(cid: String?) {
            }

            /**
             * セグメントダウンロード失敗時に呼び出される。
             */
            override fun onSegmentFailed(cid: String?) {
            }

            /**
             * 全セグメントの中で１つでもダウンロードに失敗した場合に呼び出される。
             */
            override fun onDownloadFailed(cid: String?) {
            }

            /**
             * 明示的にダウンロードが停止された場合 呼ばれる
             */
            override fun onDownloadStopped(cid: String?) {
            }
        }
    }
}
