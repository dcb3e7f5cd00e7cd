/*
 * A RelativeLayout that inflates launch_screen_view into itself when it is constructed.
 */
package jp.ne.jalraro.lemino.android

import android.content.Context
import android.view.View
import android.widget.RelativeLayout

class LaunchScreenView(
    context: Context,
): RelativeLayout(context) {
    init {
        View.inflate(context, R.layout.launch_screen_view, this)
    }
}
