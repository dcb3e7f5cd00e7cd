package jp.ne.jalraro.lemino.android.downloader

/**
 * ダウンローダークラスの処理終了コード
 */
enum class DLReturnCode(val value: Int) {
    /**
     * 正常終了。
     */
    ERR_NONE(0),
    /**
     * エラー終了（不明）。
     */
    ERR_UNKNOWN(-1),
    /**
     * エラー終了（不正操作）。
     */
    ERR_ILLEGAL_STATE(-2)
}
