/*
 * Checks that LifecycleHandler forwards an observed activity's lifecycle events to Dart as calls
 * named on_create through on_pause. It stops forwarding once stopObserve is called.
 */
package jp.ne.jalraro.lemino.android.lifecycle

import androidx.activity.ComponentActivity
import io.flutter.embedding.engine.FlutterEngine
import loader.StringLookup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LifecycleHandlerTest {
    @Test
    fun observedActivityEventsReachDartUntilObservingStops() {
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        val handler = LifecycleHandler.getInstance()
        handler.register(engine, RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(ComponentActivity::class.java)
        // Observation starts before create(), so on_create is the first event seen.
        handler.startObserve(controller.get())
        controller.create().start().resume().pause()
        // Stopping after pause means the later stop and destroy send nothing, so the list must end
        // at on_pause.
        handler.stopObserve(controller.get())
        controller.stop().destroy()

        val sent = engine.dartExecutor.sentToDart
        // Every call goes to the one channel named by StringLookup key LIFECYCLE_CHANNEL.
        assertEquals(setOf(StringLookup.get("LIFECYCLE_CHANNEL")), sent.map { it.channel }.toSet())
        assertEquals(listOf("on_create", "on_start", "on_resume", "on_pause"), sent.map { it.call.method })
    }
}
