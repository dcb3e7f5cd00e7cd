/*
 * Carries the inputs of one download run: content ID, target directory, MPD URL, and three
 * parallel chunk lists in which index i of each list describes the same chunk. The no-arg form is
 * filled field by field for an MPD download. The secondary constructor fills the lists from caller
 * data for a chunk-only fetch.
 */
package jp.ne.jalraro.lemino.android.downloader

import loader.StringLookup

/**
 * ダウンロードを始めるときの設定情報
 * 必要な情報は以下。
 *
 *   ・MPDマニフェストをダウンロードするための URL
 *   ・MPDマニフェストを保存する場所（ファイルパス）
 *   ・各セグメント(映像、音声、字幕など)をダウンロードするための URLのリスト
 *   ・各セグメントデータを保存する場所（ファイルパス）
 *   ・保存先情報からの相対パス
 *   ・各セグメントの再生時間
 *
 */
class DLRequest() {
    /**
     * 追加チャンク取得用：チャンクのURL・保存先・再生時間のリストから作る。
     */
    constructor(
        cid: String,
        dirPath: String,
        urlList: List<String?>,
        pathList: List<String?>,
        durationList: List<Long?>
    ) : this() {
        this.cid = cid
        this.dirPath = dirPath
        urlList.mapTo(chunkUrlList) { it ?: "" }
        pathList.mapTo(chunkPathList) { it ?: "" }
        // Null entries become empty strings or 0. toInt() keeps only the low 32 bits, so a
        // duration above 2,147,483,647 comes out wrapped.
        durationList.mapTo(chunkDurationList) { (it ?: 0L).toInt() }
    }

    // 動画コンテンツID
    var cid :String = StringLookup.get("9")

    // ダウンロードディレクトリ
    var dirPath: String = StringLookup.get("9")

    // 保存先パス
    var path: String = StringLookup.get("9")

    // ダウンロードするMPDファイルのURL。
    var mpdUrl: String = StringLookup.get("9")

    // CDNから取得したコンテンツアクセスURL（絶対パス）
    var chunkUrlList: ArrayList<String> = ArrayList<String>()

    // チャンクファイルの保存先
    var chunkPathList: ArrayList<String> = ArrayList<String>()

    // チャンクの再生時間
    var chunkDurationList: ArrayList<Int> = ArrayList<Int>()

    // エラーコード
    var errorCode: Int = StringLookup.get(2).let { if (it >= 0) (if (it != 0) 1899574191 else -1) else 121 }
    // エラーメッセージ
    var errorMessage: String = StringLookup.get("9")

}
