package ini.dcm.mediaplayer.ibis.js;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Pair;

import ini.dcm.mediaplayer.MediaLog;
import ini.dcm.mediaplayer.plugin.NativePlugin;
import ini.dcm.mediaplayer.plugin.PluginException;
import ini.dcm.mediaplayer.plugin.PluginScripts.ScriptSource;

import java.util.List;

/**
 * Handler for JavaScript session management and JS method invocation.
 */
public class ScriptHandler extends Handler {
	
	/**
	 * Every public entry point blocks on the Looper thread, so none of them may be called from
	 * this handler's own Looper thread.
	 */
	private static final String TAG = "Ibis.ScriptHandler";
	
	/** Script engine of the current session. */
	private ScriptEngine engine;
	
	/**
	 * Listener on script evaluation results and asynchronous execution errors.
	 */
	public interface ScriptListener {
		
		/**
		 * Called when a script has been validated and is ready for execution.
		 *
		 * @param script that has passed evaluation.
		 */
		public void onScriptEvaluationSuccess(ScriptSource script);
		
		/**
		 * Called on errors in script evaluation.
		 *
		 * @param script that failed evaluation.
		 * @param error evaluation error.
		 */
		public void onScriptEvaluationFailure(ScriptSource script, Exception error);
		
		public void onAsynchronousExecutionError(PluginException error);
	}
	
	/** Handler to call the callback on object Handler context. */
	private Handler callbackHandler;
	/** Listener for script evaluation results. */
	private ScriptListener listener;
	
	/** Creation context. */
	private final Context context;
	/** State handed to the script engine on each call. */
	private Object engineState;
	
	/** Holds session opening, update or closing errors. */
	private PluginException sessionError = null;
	/** Holds method execution errors. */
	private PluginException callError;
	
	/** For synchronous calls, the sender will await blocked. */
	private final Object callLock = new Object();
	/** Receives command results or command errors. */
	private final Object resultLock = new Object();
	
	/** Invocation result or return. */
	private Object result;

	/** Simple pojo object for method calls. */
	private static class MethodCall {
		
		/**
		 * Carries one call request from the calling thread to the Looper thread inside
		 * Message.obj.
		 */
		private final String methodName;
		private final Object[] args;
		private final Class returnType;
		
		MethodCall(String methodName, Object[] args, Class returnType) {
			this.methodName = methodName;
			this.args = args;
			this.returnType = returnType;
		}
	}
	
	/**
	 * @param looper JS calls run on this Looper.
	 * @param context creation context.
	 */
	public ScriptHandler(Looper looper, Context context) {
		super(looper);
		this.context = context;
		
		sessionOpen = false;
	}

	/** True while a session is being opened. */
	private volatile boolean opening;
	
	/**
	 * Internal method executing the given message methodcall request.
	 *
	 * NOTE: must be called in locked state
	 */
	private Object invokeEngine(Message msg) throws PluginException {
		// Runs on the Looper thread. Any return type other than String, Integer or Long, Void
		// included, goes through callVoid and yields null.
		final MethodCall call = (MethodCall)msg.obj;
		if (String.class.equals(call.returnType)) {
			return engine.callString(engineState, call.methodName, call.args);
		} else if (Integer.class.equals(call.returnType)) {
			return engine.callInt(engineState, call.methodName, call.args);
		} else if (Long.class.equals(call.returnType)) {
			return engine.callLong(engineState, call.methodName, call.args);
		} else if (Void.class.equals(call.returnType)) {
			engine.callVoid(engineState, call.methodName, call.args);
			return null;
		} else {
			engine.callVoid(engineState, call.methodName, call.args);
			return null;
		}
	}

	/**
	 * Posts a method call to the Looper and blocks until its result or error is available.
	 */
	private Object callMethodSync2(String name, Class expectedReturnType, Object[] arguments) throws PluginException {
		long start = SystemClock.elapsedRealtime();
		// callLock lets one caller through at a time. resultLock is taken before the message is
		// sent and is released only by wait(), so the Looper thread, which must hold resultLock to
		// notify, cannot signal before this caller is waiting.
		synchronized (callLock) {
			synchronized (resultLock) {
				// Cleared before each call because the Looper can wake this caller without writing
				// either field, and a stale value would then be returned.
				result = null;
				callError = null;

				MediaLog.d(TAG, "callMethodSync(request): " + expectedReturnType.getSimpleName() + " " + name);

				final Message message = obtainMessage(CALL_METHOD_AND_RETURN, new MethodCall(name, arguments, expectedReturnType));
				message.sendToTarget();

				try {
					// Woken once the call has run, or at once when the session failed to open; in
					// that case both fields are still null and null is returned.
					resultLock.wait();
					if (callError != null) {
						MediaLog.d(TAG, "callStringMethodSync(exception): " + name + ": " + callError.toString());
						throw callError;
					}

					MediaLog.d(TAG, "callStringMethodSync(result): " + name + ": " + result);
					return result;
				} catch(InterruptedException e) {
					throw new PluginException("command has been interrupted", e);
				}
				finally {
					if (timingEnabled) {
						long end = SystemClock.elapsedRealtime();
						MediaLog.d(TAG, "function ["+name+"] execution time: " + (end - start) + "ms"); 
					}
				}
			}
		}
	}

	/**
	 * Script update: execute the given update source change.
	 * 
	 * NOTE: must be called in locked state
	 */
	private void applyScripts(List<Pair<String, String>> scripts) throws PluginException {
		engine.applyScripts(engineState, scripts);
	}

	/**
	 * Initializes the plugin session, evaluates scripts, and if all scripts are valid, 
	 * opens the plugin for actual plugin method calls.
	 *
	 * NOTE: must be called in locked state
	 *
	 * @return true if session has been setup successfully.
	 */
	private boolean startSession(List<ScriptSource> scripts, ScriptListener listener, Handler callbackHandler, NativePlugin.SharedData shared, NativePlugin.Configuration configuration, PluginMethodInvocation invocation) throws PluginException {
		// Stored before the engine starts so its evaluation callbacks can already find the
		// listener and handler.
		this.listener = listener;
		this.callbackHandler = callbackHandler;
		
		// Every attempt, including a reposted one, closes the previous engine and builds a new
		// ScriptSession from the same arguments.
		if (engine != null) { engine.close(engineState); }

		// start javascript evaluation
		this.sessionError = null;
		this.engine = new ScriptSession(this.context, scripts, shared, configuration, invocation);
		// A false result means the session is not complete yet; handleMessage then reposts
		// OPEN_SESSION to retry.
		return this.engine.start(this.sessionListener, this.asyncErrorListener);
	}
	
	private ScriptEngine.ErrorListener asyncErrorListener = new ScriptEngine.ErrorListener() {
		
		@Override
		public void onAsynchronousError(final Exception error) {
			MediaLog.d(TAG, "=== onAsynchronousError");
			// Errors reach the listener on callbackHandler's thread, and are dropped if either is
			// unset. Errors that are not a PluginException are wrapped in one.
			if (callbackHandler != null && listener != null) {
				callbackHandler.post(new Runnable() {
					
					@Override
					public void run() {
						listener.onAsynchronousExecutionError(error instanceof PluginException ? (PluginException)error : new PluginException("Error in async callback", error));
					}
				});
			}
		}
	};
	
	private final ScriptEngine.EvaluationListener sessionListener = new ScriptEngine.EvaluationListener() {
		
		@Override
		public void onScriptEvaluationFailure(final ScriptSource script, final Exception error) {
			// Evaluation results reach the listener only through callbackHandler, never on the
			// Looper thread, and are dropped if either is unset.
			if (callbackHandler != null && listener != null) {
				callbackHandler.post(new Runnable() {
					
					@Override
					public void run() {
						listener.onScriptEvaluationFailure(script, error);
					}
				});
			}
		}
		
		@Override
		public void onScriptEvaluationSuccess(final ScriptSource script) {
			if (callbackHandler != null && listener != null) {
				callbackHandler.post(new Runnable() {
					
					@Override
					public void run() {
						listener.onScriptEvaluationSuccess(script);
					}
				});
			}
		}
	};

	/**
	 * Closes the current plugin context.
	 *
	 * NOTE: must be called in locked state
	 */
	private void closeSessionInternal() throws PluginException {
		// Needs an open engine; closeSession sends CLOSE_SESSION only after openSession has
		// returned normally.
		engine.close(engineState);
		engine = null;
	}

	private boolean sessionOpen;
	private boolean timingEnabled = false;

	/** Create a new session. */
	public void openSession(List<ScriptSource> scripts, ScriptListener listener, Handler callbackHandler, NativePlugin.SharedData shared, NativePlugin.Configuration configuration, PluginMethodInvocation invocation) throws PluginException {
		MediaLog.d(TAG, "openSession");
		synchronized (callLock) {
			// Set before OPEN_SESSION is posted, so method calls that arrive before the session
			// completes are held back by handleMessage.
			opening = true;
			synchronized (resultLock) {
				final Message msg = obtainMessage(OPEN_SESSION, new Object[] { scripts, listener, callbackHandler, shared, configuration, invocation });
				msg.sendToTarget();

				try {
					// Returns after the first start attempt even when that attempt asked for a
					// retry. An interrupt is ignored and the outcome is checked as if woken.
					resultLock.wait();
				} catch (InterruptedException e) {}

				if (sessionError != null) {
					throw sessionError;
				}
				
				sessionOpen = true;
			}
		}
	}

	/** Update JS script resources. */
	public void updateScripts(List<Pair<String, String>> entries) throws PluginException {
		synchronized (callLock) {
			synchronized (resultLock) {
				if (!opening) {
					sessionError = null;
				}
				final Message m = obtainMessage(UPDATE_SCRIPTS, entries);
				m.sendToTarget();

				try {
					resultLock.wait();
				} catch (InterruptedException e) {}

				// sessionError is cleared before each update, unless a session start is still
				// failing, so only a failure from this update or that start is thrown here.
				if (sessionError != null) {
					throw sessionError;
				}
			}
		}
	}

	/** Unload JS scripts evaluated for the current session.
	* 
	* The calling context blocks until the Looper has closed the session. */
	public void closeSession() {
		// Nothing to close unless openSession returned normally; a failed open leaves sessionOpen
		// false.
		if ( ! sessionOpen) {
			return;
		}
		
		synchronized (callLock) {
			synchronized (resultLock) {
				sendEmptyMessage(CLOSE_SESSION);
				try { 
					resultLock.wait(); 
				} catch(InterruptedException e) {}
			}
		}

		sessionOpen = false;
	}

    /**
     * Wrapper around callMethodSync2 for methods without result.
     */
	public void callVoidMethod(String methodName, Object[] parameterValues) throws PluginException {		
		callMethodSync2(methodName, Void.class, parameterValues);
	}

    /**
     * Wrapper around callMethodSync2 for methods returning a String.
     */
	public String callStringMethod(String methodName, Object[] parameterValues) throws PluginException {		
		return (String)callMethodSync2(methodName, String.class, parameterValues);
	}

    /**
     * Wrapper around callMethodSync2 for methods returning an int.
     */	
	public int callIntMethod(String methodName, Object[] parameterValues) throws PluginException {
		// A call after a failed open gives null, which has no int value.
		final Integer value = (Integer)callMethodSync2(methodName, Integer.class, parameterValues);
		if (value == null) {
			throw new PluginException("no result from " + methodName + ": the session is not open");
		}
		return value;
	}

	private static final int OPEN_SESSION = 1;
	private static final int CLOSE_SESSION = 3;
	
	private static final int UPDATE_SCRIPTS = 4;
	
    /**
	 * Synchronous call where the calling context will block until the method completed.
	 */
	private static final int CALL_METHOD_AND_RETURN = 5;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case OPEN_SESSION:
			MediaLog.d(TAG, "OPEN_SESSION:");
			try {
				final Object[] args = (Object[])msg.obj;
				
				final boolean complete = startSession((List<ScriptSource>)args[0], (ScriptListener)args[1], 
					(Handler)args[2], (NativePlugin.SharedData)args[3], (NativePlugin.Configuration)args[4], (PluginMethodInvocation)args[5]);
				if (complete) {
					this.opening = false;
				} else {
					// repost message
					final Message m2 = Message.obtain();
					// The copy is needed because the Looper recycles the original message once
					// handleMessage returns. Retries repeat every 50 ms until a start completes.
					m2.copyFrom(msg);
					m2.arg1 = 1;
					sendMessageDelayed(m2, 50); //resend     
				}
			} catch (PluginException e) {
				sessionError = e;
			}
			// The openSession waiter is woken after the first attempt only, complete or not, and
			// after a failure stored in sessionError; reposted attempts wake no one.
			if (msg.arg1 == 0) {
				synchronized (resultLock) {
					resultLock.notifyAll();
				}
			}
			break;
		case CLOSE_SESSION:
			MediaLog.d(TAG, "CLOSE_SESSION");
			synchronized (resultLock) {
				try {
					closeSessionInternal();
				} catch (PluginException e) {
					// A close failure is not thrown to closeSession; it stays in sessionError
					// until the next session start.
					sessionError = e;
				}
				resultLock.notifyAll();
			}
			break;
		
		case UPDATE_SCRIPTS:
			MediaLog.d(TAG, "UPDATE_SCRIPTS");
			synchronized (resultLock) {
				try {
					applyScripts((List<Pair<String, String>>)msg.obj);
				} catch (PluginException e) {
					sessionError = e;
				}
				resultLock.notifyAll();
			}
			break;

		case CALL_METHOD_AND_RETURN:
			MediaLog.d(TAG, "CALL_METHOD_AND_REPLY");
			// opening is cleared only by a completed start. After a failed open, every call is
			// woken at once with nothing stored. Otherwise the call is retried every 50 ms.
			if (opening) { 
				if (sessionError != null) {
					synchronized (resultLock) {
						resultLock.notifyAll();
					}
				} else {
					// repost message
					final Message m2 = Message.obtain();
					m2.copyFrom(msg);
					sendMessageDelayed(m2, 50); //resend     
				}
			} else {
				synchronized (resultLock) {
					try {
						result = invokeEngine(msg);
					} catch (PluginException e) {
						// A missing JS function is not logged but is still handed to the caller as
						// callError.
						if (!(e instanceof FunctionNotDefinedException)) {
							MediaLog.e(TAG, "caught an exception: " + e);
						}
						callError = e;
					} finally {
						// The caller is woken whether the call returned or threw.
						resultLock.notifyAll();
					}
				}
			}
			break;
		}
	}
}
