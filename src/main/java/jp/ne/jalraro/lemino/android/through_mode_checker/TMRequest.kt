/*
 * Mutable holder for polling settings. Each text field starts from the same StringLookup entry,
 * and timeDiff starts at zero.
 */
package jp.ne.jalraro.lemino.android.through_mode_checker

import loader.StringLookup

class TMRequest {
    var pollingUrl = StringLookup.get("9") // TM設定API URL
    var pollingUrlAlt = StringLookup.get("9") // TM設定API URL（代替）
    var timeDiff = 0L
    var pollingStartDate = StringLookup.get("9") // 開始タイムスタンプ（ms）
    var pollingEndDate = StringLookup.get("9") // 終了タイムスタンプ（ms）
    var pollingDuration = StringLookup.get("9") // 定期実行間隔（ms）
}
