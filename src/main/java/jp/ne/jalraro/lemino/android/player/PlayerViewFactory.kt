/*
 * Creates a PlayerView for each platform view Flutter requests, passing the context, view id and
 * creation args decoded with the standard message codec.
 */
package jp.ne.jalraro.lemino.android.player

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class PlayerViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return PlayerView(
            context,
            viewId,
            args
        )
    }
}
