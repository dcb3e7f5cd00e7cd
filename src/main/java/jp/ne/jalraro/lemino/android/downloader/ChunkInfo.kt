/*
 * Describes one segment: its source URL, local path and duration. Each DashDownloadTask segment
 * thread builds one and passes it back through the task's handler.
 */
package jp.ne.jalraro.lemino.android.downloader

import loader.StringLookup

//----------------------------
// チャンク（セグメント）情報
//----------------------------
class ChunkInfo {
    //----------------------------
    // データメンバ。
    //----------------------------
    var url: String = StringLookup.get("9")        // チャンク（セグメント）のURL
    var path: String = StringLookup.get("9")       // チャンク（セグメント）のローカルパス
    var duration = 0L   // 再生時間
}
