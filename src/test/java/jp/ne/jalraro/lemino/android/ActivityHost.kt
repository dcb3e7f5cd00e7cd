package jp.ne.jalraro.lemino.android

import android.app.Activity
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays Android's part for the activities that the app starts, which Robolectric only records: each is launched
 * (created, started and resumed) over the one that started it, an intent for MainActivity goes to the running one
 * (as FLAG_ACTIVITY_REORDER_TO_FRONT brings it forward), and when a launched activity finishes, its result goes back
 * to the activity below it if that one asked for a result. When MainActivity enters PiP, it is told of the mode change,
 * as the system tells it.
 */
class ActivityHost(private val main: ActivityController<MainActivity>) {
    private class Launched(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int) {
        // One that finishes in onCreate is never started, as on Android.
        val started = !controller.get().isFinishing

        init {
            if (started) controller.start().postCreate(null).resume().postResume().visible()
        }
    }

    private val stack = mutableListOf<Launched>()
    private var pip = false
    private val top get() = stack.lastOrNull()?.controller ?: main

    /** Launches each activity started since the last call and finishes those that finished; [print] tells what it did. */
    fun deliver(print: (String) -> Unit) {
        // The system answers MainActivity's PiP request with the mode change.
        val activity = main.get()
        if (activity.isInPictureInPictureMode != pip) {
            pip = activity.isInPictureInPictureMode
            activity.onPictureInPictureModeChanged(pip, activity.resources.configuration)
        }
        while (true) {
            val started = shadowOf(top.get()).nextStartedActivityForResult ?: break
            val name = started.intent.component?.className
            val type = name?.let { runCatching { Class.forName(it).asSubclass(Activity::class.java) }.getOrNull() }
            print("activity: ${name ?: started.intent}")
            when (type) {
                null -> Unit // no activity of this app's: a browser, another app
                MainActivity::class.java -> main.newIntent(started.intent)
                else -> {
                    top.pause()
                    stack += Launched(Robolectric.buildActivity(type, started.intent).create(), started.intent, started.requestCode)
                }
            }
        }
        while (stack.isNotEmpty() && stack.last().controller.get().isFinishing) {
            val done = stack.removeAt(stack.size - 1)
            if (done.started) done.controller.pause().stop()
            done.controller.destroy()
            val finished = shadowOf(done.controller.get())
            print("activity finished: ${done.controller.get().javaClass.name}")
            if (done.requestCode >= 0) shadowOf(top.get()).receiveResult(done.intent, finished.resultCode, finished.resultIntent)
            top.resume().postResume()
        }
    }
}
