/*
 * Connects a Flutter method channel to ThroughModeChecker and handles only the start method. Each
 * start call builds a TMRequest from the call arguments, stops the previous checker and starts a
 * new one with the stored context. register must run first, because checkThroughMode dereferences
 * the channel and context with !!.
 */
package jp.ne.jalraro.lemino.android.through_mode_checker

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ThroughModeCheckerHandler {

	private var mThroughModeChecker: ThroughModeChecker? = null
	private var mMethodChannel: MethodChannel? = null
	private var mContext: Context? = null

	fun register(flutterEngine: FlutterEngine, context: Context) {
		mContext = context
		// The Dart side must open a channel with the same name that getClassName() returns.
		mMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, getClassName())
		mMethodChannel!!.setMethodCallHandler { call, result ->
			when (call.method) {
				JSMethod.METHOD_CHECK_THROUGH_MODE_START -> checkThroughMode(call, result)
				else -> { }
			}
		}
	}

	/**
	 * Starts polling with the arguments the Dart side gives (keys named as TMRequest's fields),
	 * stopping an earlier polling first; answers null once started.
	 */
	private fun checkThroughMode(call: MethodCall, result: MethodChannel.Result){
		val request = TMRequest()
		call.argument<String>("pollingUrl")?.let { request.pollingUrl = it }
		call.argument<String>("pollingUrlAlt")?.let { request.pollingUrlAlt = it }
		// Dart integers may arrive as Integer or Long, so the value is read as Number and widened.
		call.argument<Number>("timeDiff")?.let { request.timeDiff = it.toLong() }
		call.argument<String>("pollingStartDate")?.let { request.pollingStartDate = it }
		call.argument<String>("pollingEndDate")?.let { request.pollingEndDate = it }
		// The duration stays a string here, and ThroughModeChecker parses it with toLongOrNull.
		call.argument<String>("pollingDuration")?.let { request.pollingDuration = it }
		mThroughModeChecker?.stopDownload()
		// The constructor parses the dates, so a bad date throws here after the old checker has
		// already stopped, and result.success is then skipped.
		mThroughModeChecker = ThroughModeChecker(mMethodChannel!!, request).also { it.start(mContext!!) }
		result.success(null)
	}

	companion object {
		private val TAG = "ThroughModeCheckerHandler"
	}
}
