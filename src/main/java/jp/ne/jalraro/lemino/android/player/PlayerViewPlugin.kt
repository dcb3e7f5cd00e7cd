/*
 * On attaching to a Flutter engine, registers PlayerViewFactory under a fixed view-type string
 * that Dart code must match to embed the player; detaching does nothing.
 */
package jp.ne.jalraro.lemino.android.player

import io.flutter.embedding.engine.plugins.FlutterPlugin

/** PlayerViewPlugin */
class PlayerViewPlugin : FlutterPlugin {


    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        binding
            .platformViewRegistry
            .registerViewFactory(
                "jp.ne.jalraro.lemino.android.player.player_surface_view",
                PlayerViewFactory()
            )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
