/*
 * Downloads a DASH presentation in two stages. It first fetches the MPD and parses it into a
 * segment list, then downloads the segments with at most THREAD_COUNT worker threads at once.
 * MpdThread and SegmentThread only fetch, save and parse; they report by posting messages to
 * EventHandler on the main looper. The per-segment status array is changed and listener callbacks
 * are made only in that handler. start begins with the MPD, while startChunk skips it and uses the
 * segment lists copied from the DLRequest. stop sets a volatile flag that running transfers check
 * between buffer reads.
 */
package jp.ne.jalraro.lemino.android.downloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.net.Uri
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import loader.StringLookup
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * ダウンロードタスク
 *
 * MPDの解析とチャンクセグメントのダウンロード（スレッド処理）を行う。
 *
 * @param context アプリのコンテキスト
 * @param request ダウンロード対象の情報
 *
 */
class DashDownloadTask(context:Context, request: DLRequest) {
    /**
     * イベントリスナー
     * 呼び出し元はこのクラスを経由して、リスナーにコールバックする。
     */
    interface DashDownloadListener {
        /**
         * MPDダウンロード完了時にコールバックする。
         * @param cid      コンテンツID
         * @param manifest MPDファイルの解析結果
         */
        fun onMpdDownloaded(cid: String?, manifest: ManifestInfo?)

        /**
         * セグメントダウンロード終了時にコールバックする。
         * @param cid   コンテンツID
         * @param chunk セグメント情報
         */
        fun onSegmentDownloaded(cid: String?, chunk: ChunkInfo?)

        /**
         * 全てのセグメントデータのダウンロード終了時にコールバックする。
         * @param cid   コンテンツID
         */
        fun onDownloadCompleted(cid: String?)

        /**
         * MPDダウンロードに失敗した場合にコールバックする。
         * @param cid   コンテンツID
         */
        fun onMpdFailed(cid: String?)

        /**
         * セグメントダウンロード失敗時にコールバックする。
         * @param cid   コンテンツID
         */
        fun onSegmentFailed(cid: String?)

        /**
         * 全セグメントの中で１つでもダウンロードに失敗した場合にコールバックする。
         * @param cid   コンテンツID
         */
        fun onDownloadFailed(cid: String?)

        /**
         * ダウンロードが中断された時にコールバックする。
         * @param cid コンテンツID
         */
        fun onDownloadStopped(cid: String?)
    }

    /**
     * セグメントのダウンロード状態
     */
    enum class DLStatus {
        None,
        Downloading,
        Complete,
        Error
    }

    companion object {
        private val TAG = DashDownloadTask::class.java.simpleName
        /**
         * Each read fills at most 8,192 bytes, and the stop flag is checked once per read.
         */
        private const val BUFF_SIZE = 1024 * 8
        /**
         * 10,000 ms is used for both the connect timeout and the read timeout.
         */
        private const val TIMEOUT = 1000 * 10
        /**
         * Maximum number of SegmentThreads that run at the same time.
         */
        private const val THREAD_COUNT = 5
        private val MPD_FILE_NAME = StringLookup.get("MPD_FILE_NAME")
        private const val MIME_VIDEO = ""
        private const val MIME_AUDIO = ""
        private const val TAG_BASE_URL = ""

        /**
         * These are Message.what codes. Negative values are failures reported by worker threads;
         * non-negative ones are start, completion and stop requests.
         */
        private const val EVENT_MPD_DL_FAILED = -1
        private const val EVENT_MPD_DL_START = 0
        private const val EVENT_MPD_DL_COMPLETED = 1
        private const val EVENT_SEG_DL_COMPLETED = 2
        private const val EVENT_SEG_DL_START = 3
        private const val EVENT_DL_STOPPED = 4
        private const val EVENT_SEG_DL_FAILED = -2
    }

    /**動画コンテンツID
     */
    private var mCid: String? = request.cid

    /**ダウンロード先ディレクトリ
     */
    private var mDirPath: String? = request.dirPath

    /**動画URL
     */
    private var mMpdUrl: String? = request.mpdUrl

    /**映像・音声URL（セグメント）
     */
    private var mSegmentUrlList = request.chunkUrlList
    /**
     * The URL, path and duration lists are parallel and are replaced together after an MPD parse.
     * mSegmentStateList holds each segment's status at the same index.
     */
    private var mSegmentPathList = request.chunkPathList
    private var mSegmentDurationList = request.chunkDurationList

    /**映像・音声ダウンロード状態（セグメント）
     */
    private var mSegmentStateList: Array<DLStatus?> = Array(request.chunkUrlList.size) { DLStatus.None }

    /**ハンドラ
     */
    private val mEventHandler: EventHandler = EventHandler(context.mainLooper)

    /**リスナー
     */
    private var mListener: DashDownloadListener? = null
    /**
     * Set when a segment fails while the task is not stopped, and never reset. It makes the run
     * end with onDownloadFailed instead of onDownloadCompleted.
     */
    private var mIsError = false

    /**停止中の状態
     */
    @Volatile
    private var mIsStopped = false

    /**
     * 相対パスから絶対パスを返す。
     *
     * @param relativePath 相対パス
     * @return 絶対パス
     */
    private fun getAbsolutePath(relativePath: String): String {
        // Joins the relative path under mDirPath. For example, directory /data/x and video/1.m4s
        // give /data/x/video/1.m4s.
        return File(mDirPath ?: "", relativePath).absolutePath
    }

    /**
     * セグメントファイルを削除。
     * @param path    削除ファイルのパス
     */
    private fun deleteFile(path: String) {
        // The result of delete is ignored, so a file that was never created is not an error.
        File(path).delete()
    }

    /**
     * ファイルをダウンロードして保存する。
     *
     * @param url  ダウンロード元のURL
     * @param path 保存先のパス
     * @return true=正常終了 false=失敗
     */
    private fun downloadFile(url: String, path: String): Boolean {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT
            connection.readTimeout = TIMEOUT
            // Any status other than 200 returns false before a local file is created.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
            val file = File(path)
            // Creates missing parent directories, so paths with subfolders such as 7/init.mp4 can
            // be written.
            file.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(BUFF_SIZE)
                    while (true) {
                        // Checked before every read, so stop() interrupts a transfer mid-file. The
                        // partial file is closed and deleted, so no truncated segment stays on
                        // disk.
                        if (mIsStopped) {
                            output.close()
                            deleteFile(path)
                            return false
                        }
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                }
            }
            return true
        } catch (e: Exception) {
            // On any exception, such as a bad URL, a timeout or an I/O error, whatever was partly
            // written is deleted.
            deleteFile(path)
            return false
        } finally {
            // Runs on every exit path, including the early returns for a non-200 status and for a
            // stop.
            connection?.disconnect()
        }
    }

    fun setListener(listener: DashDownloadListener?) {
        mListener = listener
    }

    /**
     * Only queues a message. MpdThread is launched later from EventHandler on the main looper, so
     * this returns at once.
     */
    fun start() {
        // MPDファイルのダウンロード
        mMpdUrl?.let { mEventHandler.sendEmptyMessage(EVENT_MPD_DL_START) };
    }

    /**
     * Skips the MPD and downloads the lists taken from the DLRequest at construction.
     */
    fun startChunk() {
        // チャンクファイルのダウンロード
        mEventHandler.sendEmptyMessage(EVENT_SEG_DL_START)
    }

    /**
     * The flag is set before the message is queued, so running transfers and the handler already
     * see it when EVENT_DL_STOPPED is processed. onDownloadStopped follows only once no segment is
     * left Downloading.
     */
    fun stop() {
        mIsStopped = true
        mEventHandler.sendEmptyMessage(EVENT_DL_STOPPED)
    }

    /**
     * このオブジェクトの動作を担うクラス
     * 主にMPD・セグメントダウンロードのマルチスレッドの起動とダウンロード完了後のイベント管理
     *
     * @param looper Looper範囲のクラス
     */
    inner class EventHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                EVENT_MPD_DL_START -> startDownloadMpd()
                // An MPD failure after stop is not reported. With no segment Downloading, the stop
                // message has already produced onDownloadStopped.
                EVENT_MPD_DL_FAILED -> if (!mIsStopped) mListener?.onMpdFailed(mCid)
                EVENT_MPD_DL_COMPLETED -> {
                    val manifest = msg.obj as ManifestInfo
                    // The listener hears about the manifest before the lists are replaced. Any
                    // lists from the request are then discarded in favour of the parsed ones.
                    mListener?.onMpdDownloaded(mCid, manifest)
                    mSegmentUrlList = ArrayList(manifest.chunkUrlList.map { it ?: "" })
                    mSegmentPathList = ArrayList(manifest.chunkPathList.map { it ?: "" })
                    mSegmentDurationList = ArrayList(manifest.chunkDurationList.map { (it ?: 0L).toInt() })
                    // Every parsed segment starts as None, so every one becomes eligible for
                    // download.
                    mSegmentStateList = Array(mSegmentUrlList.size) { DLStatus.None }
                    // If stop arrived while the MPD was being fetched, no segment is started.
                    if (!mIsStopped) startDownloadSegment()
                }
                EVENT_SEG_DL_START -> startDownloadSegment()
                EVENT_SEG_DL_COMPLETED, EVENT_SEG_DL_FAILED -> {
                    val chunk = msg.obj as ChunkInfo
                    // Segments are matched by URL, and indexOf returns the first match.
                    // parseMpdFile stores each URL only once.
                    val index = findSegmentIndexFromUrl(chunk.url)
                    if (msg.what == EVENT_SEG_DL_COMPLETED) {
                        mSegmentStateList[index] = DLStatus.Complete
                        mListener?.onSegmentDownloaded(mCid, chunk)
                    } else if (!mIsStopped) {
                        mSegmentStateList[index] = DLStatus.Error
                        mIsError = true
                        mListener?.onSegmentFailed(mCid)
                    } else {
                        // 中断されたセグメントは未ダウンロードに戻す
                        mSegmentStateList[index] = DLStatus.None
                    }
                    // While stopped, no new segment starts. The stop notice is re-sent when the
                    // last running segment reports, because the EVENT_DL_STOPPED queued by stop()
                    // may have found segments still Downloading and done nothing.
                    if (mIsStopped) {
                        if (findDownloadingSegmentIndex() == -1) sendEmptyMessage(EVENT_DL_STOPPED)
                    } else {
                        // Otherwise the freed slot is refilled, keeping up to THREAD_COUNT
                        // transfers running.
                        startDownloadSegment()
                    }
                }
                EVENT_DL_STOPPED -> {
                    // A result of -1 here means the task is stopped and nothing is still
                    // Downloading.
                    if (findDownloadingSegmentIndex() == -1) mListener?.onDownloadStopped(mCid)
                }
            }
        }

        /**
         * MPDファイルのダウンロードを開始します。
         */
        private fun startDownloadMpd() {
            // The MPD is saved as MPD_FILE_NAME under the download directory. A null URL starts
            // nothing.
            MpdThread(mMpdUrl ?: return, getAbsolutePath(MPD_FILE_NAME)).start()
        }

        /**
         * 新規にセグメントをダウンロードします。
         */
        private fun startDownloadSegment() {
            // Tops up to THREAD_COUNT, lowest None index first. For example, with 3 already
            // Downloading, at most 2 more start.
            var running = mSegmentStateList.count { it === DLStatus.Downloading }
            while (running < THREAD_COUNT) {
                val index = findDownloadableSegmentIndex()
                if (index == -1) break
                downloadSegment(index)
                running++
            }
            // running is 0 only when nothing is Downloading and no None segment remains, so the
            // run is over. Segments in Error are never retried, and an empty list ends the run at
            // once.
            if (running == 0) {
                if (mIsError) mListener?.onDownloadFailed(mCid) else mListener?.onDownloadCompleted(mCid)
            }
        }

        /**
         * セグメントをダウンロードします。
         * @param index  セグメントの番号
         */
        private fun downloadSegment(index: Int) {
            // The segment is marked Downloading before its thread starts, so the next
            // findDownloadableSegmentIndex call in the same loop skips it.
            mSegmentStateList[index] = DLStatus.Downloading
            val path = mSegmentPathList[index]
            // Absolute paths, as stored by parseMpdFile, are used as they are; relative ones are
            // resolved under mDirPath.
            SegmentThread(
                mSegmentUrlList[index],
                if (File(path).isAbsolute) path else getAbsolutePath(path),
                mSegmentDurationList[index].toLong()
            ).start()
        }

        /**
         * 一時停止中の場合、ダウンロード中のままのセグメントを返す。
         * @return セグメントのインデックス、無ければ-1
         */
        private fun findDownloadingSegmentIndex(): Int {
            var index = -1
            // Outside a stop this returns -1 whatever the states are, so callers see a match only
            // while stopped.
            if (mIsStopped) {
                for (i in mSegmentStateList.indices) {
                    if (mSegmentStateList[i] === DLStatus.Downloading) {
                        // 一時停止中の時は、Downloadingのままのものを無条件で返す
                        index = i
                        break
                    }
                }
            }
            return index
        }

        /**
         * 次にダウンロードするセグメントを返す。
         * @return ダウンロードするセグメントのインデックス、無ければ-1
         */
        private fun findDownloadableSegmentIndex(): Int {
            var index = -1
            for (i in mSegmentStateList.indices) {
                if (mSegmentStateList[i] === DLStatus.None) {
                    index = i
                    break
                }
            }
            return index
        }

        /**
         * URLに対応するセグメントのインデックスを返す。
         * @param url セグメントURL
         * @return セグメントのインデックス、無ければ-1
         */
        private fun findSegmentIndexFromUrl(url: String): Int {
            return mSegmentUrlList.indexOf(url)
        }
    }

    /**
     * セグメントダウンロード処理（スレッド）
     *
     * @param url
     * コンテンツのURL
     * @param path
     * コンテンツの保存先（フルパス）
     * @param duration
     * 再生時間
     */
    private inner class SegmentThread(
        private val url: String,
        private val path: String,
        private val duration: Long
    ) : Thread() {
        /**
         * セグメントダウンロード処理(スレッド)
         */
        override fun run() {
            val chunk = ChunkInfo()
            chunk.url = url
            chunk.path = path
            chunk.duration = duration
            // The result is posted as a message with the ChunkInfo as obj rather than passed to
            // the listener directly, so callbacks and state changes happen on the main looper.
            val what = if (downloadFile(url, path)) EVENT_SEG_DL_COMPLETED else EVENT_SEG_DL_FAILED
            mEventHandler.sendMessage(mEventHandler.obtainMessage(what, chunk))
        }
    }

    /**
     * MPDダウンロード処理（スレッド）
     * ダウンロード、保存、解析はこのクラスで行う
     *
     * @param url mpdファイルのURL
     * @param path ファイルの保存先（フルパス）
     */
    private inner class MpdThread(private val url: String, private val path: String) : Thread() {
        /**
         * MPDダウンロード処理（スレッド）
         * - MPDファイルのダウンロード・保存
         * - MPDファイルの解析
         */
        override fun run() {
            // Runs download, then the non-blank check, then parsing, in that order. A failure at
            // any step posts EVENT_MPD_DL_FAILED instead of a manifest.
            if (!downloadFile(url, path) || !storeMpdFile(path)) return sendFailedEvent()
            val manifest = parseMpdFile(url, path) ?: return sendFailedEvent()
            mEventHandler.sendMessage(mEventHandler.obtainMessage(EVENT_MPD_DL_COMPLETED, manifest))
        }

        /**
         * manifest.mpdファイルを文字列として格納する。
         *
         * @param path manifest.mpd格納ファイル
         * @return true=正常終了 false=格納失敗
         */
        private fun storeMpdFile(path: String): Boolean {
            return try {
                // Reads the saved file only to confirm it is neither empty nor whitespace.
                File(path).readText().isNotBlank()
            } catch (e: Exception) {
                false
            }
        }

        private fun sendFailedEvent() {
            mEventHandler.sendEmptyMessage(EVENT_MPD_DL_FAILED)
        }

        /**
         * Manifestを解析します。
         *
         * @param url  mpdファイルのURL
         * @param path manifest.mpdファイル名
         */
        private fun parseMpdFile(url: String, path: String): ManifestInfo? {
            val dash = try {
                // The parser gets the MPD URL so that relative BaseURLs resolve against it. Any
                // parse exception returns null, and the MPD counts as failed.
                FileInputStream(path).use { DashManifestParser().parse(Uri.parse(url), it) }
            } catch (e: Exception) {
                return null
            }
            val info = ManifestInfo()
            info.url = url
            info.mpdPath = path
            val baseDir = url.substringBefore('?').substringBeforeLast('/') + "/"
            for (p in 0 until dash.periodCount) {
                val period = dash.getPeriod(p)
                // Passed to the index both for the segment count and for durations that depend on
                // where the period ends.
                val periodDurationUs = dash.getPeriodDurationUs(p)
                for (adaptationSet in period.adaptationSets) {
                    // 各アダプテーションセットの最高ビットレートの表現をダウンロードする
                    val representation = adaptationSet.representations.maxByOrNull { it.format.bitrate } ?: continue
                    // The first BaseURL of the chosen representation is the base for both the
                    // initialization URI and the media segment URIs.
                    val baseUrl = representation.baseUrls[0].url
                    // Representations without a segment index are skipped.
                    val index = representation.index ?: continue
                    val segments = ArrayList<Triple<String, Long, Long>>()
                    // The initialization segment, when present, goes first with time and duration
                    // 0.
                    representation.initializationUri?.let { segments.add(Triple(it.resolveUriString(baseUrl), 0L, 0L)) }
                    val first = index.firstSegmentNum
                    val count = index.getSegmentCount(periodDurationUs)
                    // A negative count, such as an unbounded index, aborts the whole parse, and
                    // the MPD counts as failed.
                    if (count < 0) return null
                    for (n in first until first + count) {
                        // The start time is absolute across periods. For example, period startMs
                        // 2,000 and getTimeUs 4,000,000 give 6,000,000 µs.
                        segments.add(Triple(
                            index.getSegmentUrl(n).resolveUriString(baseUrl),
                            period.startMs * 1000 + index.getTimeUs(n),
                            index.getDurationUs(n, periodDurationUs)
                        ))
                    }
                    for ((segmentUrl, timeUs, durationUs) in segments) {
                        // A URL shared by several adaptation sets or periods is stored only once.
                        if (info.chunkUrlList.contains(segmentUrl)) continue
                        val plain = segmentUrl.substringBefore('?')
                        val relative = if (plain.startsWith(baseDir)) plain.substring(baseDir.length)
                            else Uri.parse(plain).lastPathSegment?.let { name ->
                                if (info.chunkPathList.contains(getAbsolutePath(name))) "${info.chunkPathList.size}/$name" else name
                            } ?: continue
                        info.chunkUrlList.add(segmentUrl)
                        // Stored as absolute paths, which is why downloadSegment checks
                        // isAbsolute.
                        info.chunkPathList.add(getAbsolutePath(relative))
                        // Durations are in microseconds and are narrowed to Int when EventHandler
                        // copies the lists.
                        info.chunkDurationList.add(durationUs)
                        info.chunkTimeUsList.add(timeUs)
                    }
                }
            }
            return info
        }
    }
}
