/*
 * Resolves ids against framework system resources only, never the app's.
 */
package jp.ne.jalraro.lemino.android.native_string

object NativeString {

    fun getString(id: Int): String {
        android.content.res.Resources.getSystem().let {
            return it.getString(id)
        }
    }

}
