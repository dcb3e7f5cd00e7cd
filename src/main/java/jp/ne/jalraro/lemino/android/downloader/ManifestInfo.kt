/*
 * Mutable holder for a manifest URL and path plus per-chunk lists; mpdPath copies url's initial
 * value, not later changes.
 */
package jp.ne.jalraro.lemino.android.downloader

import loader.StringLookup

class ManifestInfo {
    var url: String = StringLookup.get("9")
    var mpdPath: String = url
    var chunkUrlList: ArrayList<String?> = ArrayList()
    var chunkPathList: ArrayList<String?> = ArrayList()
    var chunkDurationList: ArrayList<Long?> = ArrayList()
    var chunkTimeUsList: ArrayList<Long?> = ArrayList()
}
