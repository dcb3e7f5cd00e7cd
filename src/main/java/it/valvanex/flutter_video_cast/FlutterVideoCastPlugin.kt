package it.valvanex.flutter_video_cast

import io.flutter.embedding.engine.plugins.FlutterPlugin

/** FlutterVideoCastPlugin */
class FlutterVideoCastPlugin : FlutterPlugin {

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // This view type string must match the viewType used on the Dart side.
        binding
            .platformViewRegistry
            .registerViewFactory("ChromeCastButton", ChromeCastFactory(binding.binaryMessenger))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
