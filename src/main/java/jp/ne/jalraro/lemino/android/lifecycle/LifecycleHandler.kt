/*
 * Forwards an activity's lifecycle changes to Dart over a Flutter MethodChannel through one shared
 * observer. register must run first to open the channel; until then every callback updates
 * currentState but sends nothing. startObserve and stopObserve attach and detach the singleton on
 * an activity's lifecycle, and each callback records its state and then invokes that state's
 * method name with the matching constant as argument.
 */
package jp.ne.jalraro.lemino.android.lifecycle

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import loader.StringLookup

class LifecycleHandler private constructor() : DefaultLifecycleObserver {

    private enum class State(val method: String) {
        CREATE("on_create"),
        START("on_start"),
        RESUME("on_resume"),
        PAUSE("on_pause"),
        STOP("on_stop"),
        DESTROY("on_destroy"),
    }

    companion object {
        private val LIFECYCLE_CHANNEL = StringLookup.get("LIFECYCLE_CHANNEL")

        private const val lifecycleMethodOnCreate = ""
        private const val lifecycleMethodOnStart = ""
        private const val lifecycleMethodOnResume = ""
        private const val lifecycleMethodOnPause = ""
        private const val lifecycleMethodOnStop = ""
        private const val lifecycleMethodOnDestroy = ""

        private val TAG = "LifecycleHandler"

        private var instance: LifecycleHandler? = null

        /**
         * The unlocked read returns an existing instance quickly, and the second check inside
         * synchronized keeps two threads from both constructing one.
         */
        fun getInstance(): LifecycleHandler =
            instance ?: synchronized(this) {
                instance ?: LifecycleHandler().also { instance = it }
            }
    }


    private var currentState = State.CREATE
    private var channel: MethodChannel? = null
    private var context: Context? = null

    /**
     * Calling again replaces the channel, so later events go to the most recently registered
     * engine's messenger.
     */
    fun register(flutterEngine: FlutterEngine, context: Context) {
        this.channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, LIFECYCLE_CHANNEL)
        this.context = context
    }

    override fun onCreate(owner: LifecycleOwner) {
        currentState = State.CREATE
        notifyLifecycleState()
    }

    override fun onStart(owner: LifecycleOwner) {
        currentState = State.START
        notifyLifecycleState()
    }

    override fun onResume(owner: LifecycleOwner) {
        currentState = State.RESUME
        notifyLifecycleState()
    }

    override fun onPause(owner: LifecycleOwner) {
        currentState = State.PAUSE
        notifyLifecycleState()
    }

    override fun onStop(owner: LifecycleOwner) {
        currentState = State.STOP
        notifyLifecycleState()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        currentState = State.DESTROY
        notifyLifecycleState()
    }

    /**
     * 現在のライフサイクル情報を通知する
     */
    private fun notifyLifecycleState() {
        // The message comes from the same state that supplies the method name, so each event sends
        // one constant per state, e.g. STOP invokes "on_stop" with lifecycleMethodOnStop.
        var message: String? = null
        when (currentState) {
            State.CREATE -> {
                message = lifecycleMethodOnCreate
            }

            State.START -> {
                message = lifecycleMethodOnStart
            }

            State.RESUME -> {
                message = lifecycleMethodOnResume
            }

            State.PAUSE -> {
                message = lifecycleMethodOnPause
            }

            State.STOP -> {
                message = lifecycleMethodOnStop
            }

            State.DESTROY -> {
                message = lifecycleMethodOnDestroy
            }
        }
        callInvokeMethod(currentState.method, message)
    }

    private fun callInvokeMethod(method: String, arguments: Any?) {
        channel?.invokeMethod(method, arguments)
    }

    fun startObserve(activity: ComponentActivity) {
        // instance is non-null here because the constructor is private and only getInstance
        // creates objects, storing each one in instance.
        activity.lifecycle.addObserver(instance!!)
    }

    fun stopObserve(activity: ComponentActivity) {
        activity.lifecycle.removeObserver(instance!!)
    }

}
