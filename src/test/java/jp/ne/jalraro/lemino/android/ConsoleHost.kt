package jp.ne.jalraro.lemino.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import com.google.firebase.FirebaseApp
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Optional
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The start: MainActivity under Robolectric, with a console that plays the Dart side. It reads lines
 * `<channel> <method> <json arguments>` from standard input, calls each through the stand-in messenger,
 * and prints each reply and every call the app sends towards Dart. The first argument, if any, is a
 * deep link that arrives as the launch intent's data.
 */
fun main(args: Array<String>) {
    args.firstOrNull()?.let { System.setProperty("console.link", it) }
    val run = JUnitCore().run(ConsoleHost::class.java)
    run.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (run.wasSuccessful()) 0 else 1)
}

/** Not a test (surefire leaves it out by its name): the host that [main] runs under Robolectric. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LicenceMediaDrm::class, SurfaceViewWithSurface::class])
class ConsoleHost {
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun json(text: String) = fromJson(if (text.isEmpty()) null else JSONTokener(text).nextValue())

    private fun toJson(value: Any?) = if (value is String) JSONObject.quote(value) else JSONObject.wrap(value)?.toString() ?: "null"

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        FirebaseApp.initializeApp(app) // as FirebaseInitProvider does at process start
        // As Android's runtime sets it from the device's build.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/${Build.ID})")
        Device.addDecoders()
        Device.goOnline(app)
        val services = ServiceHost(app)
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("console.link")?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activities = ActivityHost(controller)
        val engine = controller.get().flutterEngine!!
        val dart = engine.dartExecutor
        var printed = 0
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = mutableSetOf<Notification>()
        var clock = System.currentTimeMillis()
        /** Runs the services, activities and main looper, with the clock moved on by the time that has passed. */
        fun tick() {
            services.deliver()
            activities.deliver(::println)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
            clock = now
            dart.sentToDart.drop(printed).forEach { println("to Dart: ${it.channel} ${it.call.method} ${toJson(it.call.arguments)}") }
            printed = dart.sentToDart.size
            // The status bar: each notification as it is posted.
            notifications.allNotifications.filter(shown::add).forEach {
                println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
        }
        /** Ticks until [done] or [ms] have passed. */
        fun pump(ms: Long, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + ms
            do {
                tick()
                Thread.sleep(20)
            } while (!done() && System.currentTimeMillis() < deadline)
        }
        println("channels: ${dart.channels.sorted().joinToString(" ")}")
        pump(500) { false }
        // Standard input is read on its own thread, so that the app runs on while the console waits.
        val lines = LinkedBlockingQueue<Optional<String>>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach { lines.put(Optional.of(it)) }
            lines.put(Optional.empty())
        }
        while (true) {
            val line = lines.poll(20, TimeUnit.MILLISECONDS)
            tick()
            if (line == null) continue
            if (!line.isPresent) break
            val (channel, method, rest) = (line.get().trim().split(Regex("\\s+"), 3) + listOf("", "")).take(3)
            if (channel.isEmpty()) continue
            try {
                if (channel == "view") {
                    // view <viewType> <id> [json args]: Dart asks for a platform view.
                    val id = rest.substringBefore(' ').toInt()
                    val view = Device.createView(controller.get(), engine, method, id, json(rest.substringAfter(' ', "").trim()))
                    println(if (view == null) "no view factory for $method" else "view: $method $id")
                    continue
                }
                var answered = false
                val result = object : MethodChannel.Result {
                    override fun success(result: Any?) = println("reply: ${toJson(result)}").also { answered = true }
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        println("error: $errorCode $errorMessage").also { answered = true }
                    override fun notImplemented() = println("not implemented").also { answered = true }
                }
                if (!dart.call(channel, method, json(rest), result)) {
                    println("no handler on $channel")
                    continue
                }
                // As Dart awaits a call, the next line goes once this one is answered.
                pump(30000) { answered }
            } catch (e: Exception) {
                println("error: $e")
            }
        }
        pump(1000) { false }
    }
}
