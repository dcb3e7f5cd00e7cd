/*
 * Runs one DashDownloadTask at a time and turns its callbacks into DLEvent notifications for a
 * DownloadListener. A State value gates the calls. start and startChunk are refused during
 * DOWNLOAD or after DESTROY, stop works only during DOWNLOAD, and end-of-run callbacks return the
 * state to NONE. Per-run progress is reset by runTask each time a task starts: the segment total,
 * a running sum of segment durations and a count of segment notifications.
 */
package jp.ne.jalraro.lemino.android.downloader

import android.content.Context
import jp.ne.jalraro.lemino.android.downloader.DashDownloadTask.DashDownloadListener

/**
 * ダウンローダークラス。
 *
 * ダウンロードに必要な処理（タスク生成、起動、管理）を行う。
 *
 */
class DashDownloader(context: Context, listener: DownloadListener) {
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
    private var mTask: DashDownloadTask? = null
    private var mRequest: DLRequest? = null
    private var mListener: DownloadListener? = listener

    // 通知済みセグメント数・再生時間の合計と全セグメント数
    private var mSegmentIndex = 0
    private var mPresentationTimeUs = 0L
    private var mSegmentCount = 0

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
        // STOP is not refused, so a new run may begin before the stopped task has reported.
        // runTask detaches that older task first.
        if (mState == State.DOWNLOAD || isDestroy()) return DLReturnCode.ERR_ILLEGAL_STATE
        // The segment total starts as the request's URL list size. That is 0 for an MPD request
        // until onMpdDownloaded replaces it.
        runTask(request, listener, request.chunkUrlList.size).start()
        return DLReturnCode.ERR_NONE
    }

    private fun runTask(request: DLRequest, listener: DownloadListener, count: Int): DashDownloadTask {
        mRequest = request
        mListener = listener
        // With its listener removed, the previous task's late callbacks cannot touch this run's
        // counters or state.
        mTask?.setListener(null)
        mSegmentIndex = 0
        mPresentationTimeUs = 0L
        mSegmentCount = count
        mState = State.DOWNLOAD
        return DashDownloadTask(mContext, request).also {
            it.setListener(mDashDownloadListener)
            mTask = it
        }
    }

    /**
     * MPDのURLからダウンロードを始める。
     */
    fun prepareDownload(mpdUrl: String, cid: String, dirPath: String): DLReturnCode {
        val request = DLRequest()
        request.cid = cid
        request.dirPath = dirPath
        request.mpdUrl = mpdUrl
        // Uses the listener from the constructor or from the last start. After destroy it is null
        // and the call is refused.
        return start(request, mListener ?: return DLReturnCode.ERR_ILLEGAL_STATE)
    }

    /**
     * 指定したコンテンツのダウンロードを停止する。
     */
    fun stopDash(cid: String): DLReturnCode {
        // Stops only when cid matches the current request; any other cid gets ERR_ILLEGAL_STATE.
        return if (mRequest?.cid == cid) stop() else DLReturnCode.ERR_ILLEGAL_STATE
    }

    /**
     * 指定したディレクトリへ追加チャンクを取得する。
     */
    fun startChunkDownload(request: DLRequest, dirPath: String): DLReturnCode {
        // Overwrites dirPath on the caller's request object.
        request.dirPath = dirPath
        return startChunk(request, mListener ?: return DLReturnCode.ERR_ILLEGAL_STATE)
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
        if (mState == State.DOWNLOAD || isDestroy()) return DLReturnCode.ERR_ILLEGAL_STATE
        runTask(request, listener, request.chunkUrlList.size).startChunk()
        return DLReturnCode.ERR_NONE
    }

    /**
     * ダウンロードを停止する
     */
    fun stop(): DLReturnCode {
        // Only moves to STOP here. The return to NONE happens when the task reports
        // onDownloadStopped.
        if (mState != State.DOWNLOAD) return DLReturnCode.ERR_ILLEGAL_STATE
        mState = State.STOP
        mTask?.stop()
        return DLReturnCode.ERR_NONE
    }

    /**
     * ダウンロードオブジェクトの破棄
     *
     */
    fun destroy(): DLReturnCode {
        if (isDestroy()) return DLReturnCode.ERR_ILLEGAL_STATE
        mState = State.DESTROY
        // The listener is removed before stopping, so the task's later onDownloadStopped never
        // reaches finish. notifyDownloadEvent also drops everything once destroyed.
        mTask?.setListener(null)
        mTask?.stop()
        mTask = null
        mListener = null
        return DLReturnCode.ERR_NONE
    }

    /**
     * 引数で指定したイベントをリスナーに通知する。
     *
     * @param event     イベント
     * @param  arg1,arg2,arg3 引数（イベントによって色んなものを入れる）
     */
    private fun notifyDownloadEvent(event: DLEvent, cid:String, arg1: Any?, arg2: Any?, arg3: Any?) {
        if (isDestroy()) return
        mListener?.onDownloadEvent(event, cid, arg1, arg2, arg3)
    }

    /** タスク終了時にステータスを初期状態へ戻し、イベントを通知する。 */
    private fun finish(event: DLEvent, cid: String?) {
        // A destroyed downloader keeps DESTROY, so it cannot be restarted.
        if (!isDestroy()) mState = State.NONE
        mTask = null
        notifyDownloadEvent(event, cid ?: "", null, null, null)
    }

    /**
     * ステータス判定：処理中断ステータス
     *
     * @return true=中断
     */
    private fun isStop(): Boolean {
        return mState == State.STOP
    }

    /**
     * ステータス判定：オブジェクト破棄ステータス
     * @return true=破棄
     */
    private fun isDestroy(): Boolean {
        return mState == State.DESTROY
    }

    companion object {
        private val TAG = DashDownloader::class.java.simpleName
    }

    /**
     * コンストラクタ
     */
    init {
        mDashDownloadListener = object : DashDownloadListener {
            /**
             * MPDダウンロード完了時に呼び出される。
             */
            override fun onMpdDownloaded(cid: String?, manifest: ManifestInfo?) {
                // For MPD runs, the segment total becomes known only here, and it counts the
                // initialization segments as well.
                mSegmentCount = manifest?.chunkUrlList?.size ?: 0
                notifyDownloadEvent(DLEvent.MANIFEST_DOWNLOADED, cid ?: "", manifest, mSegmentCount, null)
            }

            /**
             * セグメントダウンロード完了時に呼び出される。
             */
            override fun onSegmentDownloaded(cid: String?, chunk: ChunkInfo?) {
                // arg1 is the running duration sum, and arg3 is a 0-based counter incremented
                // after use. For example, two 2,000,000 µs segments report 2,000,000 with index 0,
                // then 4,000,000 with index 1.
                mPresentationTimeUs += chunk?.duration ?: 0L
                notifyDownloadEvent(DLEvent.SEGMENT_DOWNLOADED, cid ?: "", mPresentationTimeUs, mSegmentCount, mSegmentIndex++)
            }

            /**
             * 全てのセグメントデータのダウンロード完了時に呼び出される。
             */
            override fun onDownloadCompleted(cid: String?) {
                finish(DLEvent.DOWNLOAD_COMPLETED, cid)
            }

            /**
             * MPDダウンロードに失敗した場合に呼び出される。
             */
            override fun onMpdFailed(cid: String?) {
                finish(DLEvent.ERR_MANIFEST_FAILED, cid)
            }

            /**
             * セグメントダウンロード失敗時に呼び出される。
             */
            override fun onSegmentFailed(cid: String?) {
                // Each failure is reported without ending the run. The run ends later through
                // onDownloadFailed.
                notifyDownloadEvent(DLEvent.ERR_SEGMENT_FAILED, cid ?: "", null, mSegmentCount, null)
            }

            /**
             * 全セグメントの中で１つでもダウンロードに失敗した場合に呼び出される。
             */
            override fun onDownloadFailed(cid: String?) {
                // A run with any failed segment ends as ERR_UNKNOWN.
                finish(DLEvent.ERR_UNKNOWN, cid)
            }

            /**
             * 明示的にダウンロードが停止された場合 呼ばれる
             */
            override fun onDownloadStopped(cid: String?) {
                finish(DLEvent.DOWNLOAD_STOPPED, cid)
            }
        }
    }
}
