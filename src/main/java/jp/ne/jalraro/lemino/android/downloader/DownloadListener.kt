package jp.ne.jalraro.lemino.android.downloader

/**
 * ダウンロードイベントのコールバックを受け取るInterfaceクラス
 *
 * @param event ダウンロード状態を表すSegmentDownloaded等を必須に
 * @param arg1,arg2,arg3 各コールバックによって処理を選べるようにObjectを追加する（nullもあり得る）
 */
interface DownloadListener {
    /**
     * cid is always non-null, while any of arg1 to arg3 may be null, so implementations must
     * null-check before casting.
     */
    fun onDownloadEvent(event: DLEvent, cid: String, arg1: Any?, arg2: Any?, arg3: Any?)
}
