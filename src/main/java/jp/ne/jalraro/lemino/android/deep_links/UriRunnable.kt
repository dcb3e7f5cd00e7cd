/*
 * Runnable pairing a DeepLinksHandler with an untyped Map, both public JVM fields, for its
 * external run.
 */
package jp.ne.jalraro.lemino.android.deep_links

import loader.ClassInitializer as NativeInitializer

class UriRunnable(@JvmField val handler: DeepLinksHandler, @JvmField val map: Map<*, *>) : Runnable {
    external override fun run()

    companion object {
        init{NativeInitializer.onInitialize(UriRunnable::class.java)};

    }
}
