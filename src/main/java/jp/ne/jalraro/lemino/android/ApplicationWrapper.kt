/*
 * Stores the running Application in a static field when onCreate runs, and offers a helper that
 * runs work on the main thread.
 */
package jp.ne.jalraro.lemino.android

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper

class ApplicationWrapper : Application() {
    companion object {

        internal const val TAG = "ApplicationWrapper"

        var context: Application? = null

        /**
         * Valid only after onCreate has stored the instance; before that the !! throws a
         * NullPointerException.
         */
        fun getContext(): Context = context!!

        fun runOnUiThread(runnable: Runnable) {
            // メインスレッドの場合は、そのまま実行
            if (Thread.currentThread() == Looper.getMainLooper().thread) {
                runnable.run()
            } else {
                Handler(Looper.getMainLooper()).post(runnable)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        context = this
    }
}
