package jp.ne.jalraro.lemino.android.player

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.platform.PlatformView

/**
 * The player's platform view: a layout (which also holds ads) with the video surface. Its surface
 * holder and layout are known to PlayerHandler under the view ID while they exist. The creation
 * arguments may say {"miniPlayerView": true}.
 */
class PlayerView(context: Context, private val viewId: Int, args: Any?) : PlatformView, SurfaceHolder.Callback {
    private val layout = FrameLayout(context)
    private val miniPlayerView = (args as? Map<*, *>)?.get("miniPlayerView") == true

    init {
        val surfaceView = SurfaceView(context)
        surfaceView.holder.addCallback(this)
        layout.addView(surfaceView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        PlayerHandler.getInstance().addPlayerLayout(viewId, layout)
    }

    override fun getView(): View = layout

    override fun dispose() {
        PlayerHandler.getInstance().removeSurfaceHolder(viewId)
        PlayerHandler.getInstance().removePlayerLayout(viewId)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        PlayerHandler.getInstance().addSurfaceHolder(viewId, holder, miniPlayerView)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        PlayerHandler.getInstance().removeSurfaceHolder(viewId)
    }
}
