/*
 * Uses a LaunchScreenView as the Flutter splash view and finishes the transition at once by
 * running the completion callback directly.
 */
package jp.ne.jalraro.lemino.android

import android.content.Context
import android.os.Bundle
import android.view.View
import io.flutter.embedding.android.SplashScreen

class LaunchScreen : SplashScreen {
    override fun createSplashView(context: Context, savedInstanceState: Bundle?): View {
        return LaunchScreenView(context)
    }

    override fun transitionToFlutter(onTransitionComplete: Runnable) {
        onTransitionComplete.run()
    }
}
