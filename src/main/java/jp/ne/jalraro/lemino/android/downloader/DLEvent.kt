package jp.ne.jalraro.lemino.android.downloader

/**
 * ダウンロードクラスの状態（リスナーよりEVentを通知する)
 */
enum class DLEvent(val value: Int) {
    /**
     * マニフェストファイルダウンロード完了
     */
    MANIFEST_DOWNLOADED(1),
    /**
     * チャンクセグメントダウンロード完了
     */
    SEGMENT_DOWNLOADED(2),
    /**
     * 全ダウンロード完了
     */
    DOWNLOAD_COMPLETED(3),
    /**
     * ダウンロード中断
     */
    DOWNLOAD_STOPPED(4),
    /**
     * マニフェストファイルダウンロードエラー
     */
    ERR_MANIFEST_FAILED(40101),
    /**
     * チャンクセグメントダウンロードエラー
     */
    ERR_SEGMENT_FAILED(40102),
    /**
     * その他のエラー
     */
    ERR_UNKNOWN(40999)
}
