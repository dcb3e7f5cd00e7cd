package jp.ne.jalraro.lemino.android

import android.content.Intent
import android.net.Uri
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
class ConsoleHost {
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun toJson(value: Any?) = if (value is String) JSONObject.quote(value) else JSONObject.wrap(value)?.toString() ?: "null"

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        FirebaseApp.initializeApp(app) // as FirebaseInitProvider does at process start
        val services = ServiceHost(app)
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("console.link")?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor
        var printed = 0
        /** Runs the main looper and the services, printing what reaches Dart, until [done] or [ms] have passed. */
        fun pump(ms: Long, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + ms
            do {
                services.deliver()
                shadowOf(Looper.getMainLooper()).idle()
                dart.sentToDart.drop(printed).forEach { println("to Dart: ${it.channel} ${it.call.method} ${toJson(it.call.arguments)}") }
                printed = dart.sentToDart.size
                Thread.sleep(20)
            } while (!done() && System.currentTimeMillis() < deadline)
        }
        println("channels: ${dart.channels.sorted().joinToString(" ")}")
        pump(500) { false }
        for (line in generateSequence(::readLine)) {
            val (channel, method, json) = (line.trim().split(Regex("\\s+"), 3) + listOf("", "")).take(3)
            if (channel.isEmpty()) continue
            var answered = false
            val result = object : MethodChannel.Result {
                override fun success(result: Any?) = println("reply: ${toJson(result)}").also { answered = true }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("error: $errorCode $errorMessage").also { answered = true }
                override fun notImplemented() = println("not implemented").also { answered = true }
            }
            try {
                if (!dart.call(channel, method, fromJson(if (json.isEmpty()) null else JSONTokener(json).nextValue()), result)) {
                    println("no handler on $channel")
                    continue
                }
                pump(10000) { answered }
            } catch (e: Exception) {
                println("error: $e")
            }
        }
        pump(1000) { false }
    }
}
