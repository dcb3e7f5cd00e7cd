/*
 * Runnable pairing a DeepLinksHandler with an untyped Map, both public JVM fields; run hands
 * the map to the handler on the thread that runs it.
 */
package jp.ne.jalraro.lemino.android.deep_links

import loader.ClassInitializer as NativeInitializer

class UriRunnable(@JvmField val handler: DeepLinksHandler, @JvmField val map: Map<*, *>) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() = handler.onUriResult(map as Map<String, String?>)

    companion object {
        init{NativeInitializer.onInitialize(UriRunnable::class.java)};

    }
}
