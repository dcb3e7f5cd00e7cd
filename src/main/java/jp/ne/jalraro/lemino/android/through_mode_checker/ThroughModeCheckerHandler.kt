package jp.ne.jalraro.lemino.android.through_mode_checker

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class ThroughModeCheckerHandler {

	private var mThroughModeChecker: ThroughModeChecker? = null
	private var mMethodChannel: MethodChannel? = null
	private var mContext: Context? = null

	/**
	 * Calling again replaces the stored context and channel with new ones for this engine.
	 */
	fun register(flutterEngine: FlutterEngine, context: Context) {
		mContext = context
		mMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, getClassName())
		// Only JSMethod.METHOD_CHECK_THROUGH_MODE_START is dispatched; other method names are
		// ignored.
		mMethodChannel!!.setMethodCallHandler { call, result ->
			when (call.method) {
				JSMethod.METHOD_CHECK_THROUGH_MODE_START -> checkThroughMode(result)
				else -> { }
			}
		}
	}

	private fun checkThroughMode(result: MethodChannel.Result){
	}

	companion object {
		private val TAG = "ThroughModeCheckerHandler"
	}
}
