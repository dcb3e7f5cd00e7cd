/*
 * Runs one plug-in session in a J2V8 runtime. start creates the runtime, exposes console.log,
 * __plugin_callbacks, SharedData, Configuration and __http_request_send to the scripts, and then
 * evaluates the scripts in list order. The call methods invoke global functions by name through
 * call, which converts the Java arguments to JS values and maps script errors to PluginException
 * or FunctionNotDefinedException. The open HTTP clients are kept in httpClients through
 * addHttpClient and removeHttpClient. close shuts them down before it releases the runtime, so
 * start must come before every other method and close must come last.
 */
package ini.dcm.mediaplayer.ibis.js;

import android.content.Context;
import android.util.Pair;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ScriptException;
import com.eclipsesource.v8.V8Value;

import ini.dcm.mediaplayer.plugin.NativePlugin;
import ini.dcm.mediaplayer.plugin.PluginException;
import ini.dcm.mediaplayer.plugin.PluginScripts.ScriptSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A J2V8 runtime holding one plug-in session: the scripts, the console, SharedData and
 * Configuration objects, the HTTPRequest transport and the callbacks into the player. Created,
 * used and closed on the ScriptHandler's looper thread.
 */
class ScriptSession implements ScriptEngine {
    /**
     * A script can put this marker into a thrown message to report a missing function; call takes
     * the text after the marker as the function name.
     */
    private static final String FUNCTION_NOT_DEFINED = "__FUNCTION_NOT_DEFINED_EXCEPTION__";

    /**
     * start evaluates these in list order; a script that fails is reported to the listener and the
     * rest still run.
     */
    private final List<ScriptSource> scripts;
    private final NativePlugin.SharedData shared;
    private final NativePlugin.Configuration configuration;
    private final PluginMethodInvocation invocation;
    /**
     * The transports still open; close shuts each one down before it releases the runtime.
     */
    private final List<V8HttpClient> httpClients = new ArrayList<>();
    /**
     * This stays null until start runs, and every other method dereferences it, so start must be
     * called first.
     */
    private V8 runtime;

    ScriptSession(Context context, List<ScriptSource> scripts, NativePlugin.SharedData shared,
            NativePlugin.Configuration configuration, PluginMethodInvocation invocation) {
        this.scripts = scripts;
        this.shared = shared;
        this.configuration = configuration;
        this.invocation = invocation;
    }

    /** The player's side of __plugin_callbacks. */
    public static class PluginCallbacks {
        private final PluginMethodInvocation invocation;

        PluginCallbacks(PluginMethodInvocation invocation) {
            this.invocation = invocation;
        }

        /**
         * The parameter types here must match the Class arrays passed to registerJavaMethod in
         * start; changing one means changing the other.
         */
        public void setKeyResponse(Integer sessionId, String keyResponse) throws PluginException {
            invocation.invokeSetKeyResponseMethod(sessionId, keyResponse);
        }

        public void provideQOEResponse(String response) throws PluginException {
            invocation.invokeProvideQOEResponseMethod(response);
        }

        public void requestShowAlert(String alertInfo, String viewInfo, String charset) {
            invocation.invokeRequestShowAlertMethod(alertInfo, viewInfo, charset);
        }
    }

    @Override
    public boolean start(EvaluationListener evaluationListener, ErrorListener errorListener) throws PluginException {
        runtime = V8.createV8Runtime();
        V8Object console = new V8Object(runtime);
        runtime.add("console", console);
        console.registerJavaMethod(new ConsoleWrapper(), "log", "log", new Class<?>[] { String.class });
        // Closing the Java handle only releases that handle; the console object stays reachable
        // from the global scope it was added to.
        console.close();
        V8Object callbacks = new V8Object(runtime);
        runtime.add("__plugin_callbacks", callbacks);
        PluginCallbacks pluginCallbacks = new PluginCallbacks(invocation);
        callbacks.registerJavaMethod(pluginCallbacks, "setKeyResponse", "setKeyResponse", new Class<?>[] { Integer.class, String.class });
        callbacks.registerJavaMethod(pluginCallbacks, "provideQOEResponse", "provideQOEResponse", new Class<?>[] { String.class });
        callbacks.registerJavaMethod(pluginCallbacks, "requestShowAlert", "requestShowAlert", new Class<?>[] { String.class, String.class, String.class });
        callbacks.close();
        SharedDataWrapper.register(runtime, shared);
        ConfigurationWrapper.register(runtime, configuration);
        // Each HTTP send from a script reaches HttpRequestCallback, which receives the error
        // listener for asynchronous failures and this session for its client list.
        runtime.registerJavaMethod(new HttpRequestCallback(errorListener, this), "__http_request_send");
        for (ScriptSource script : scripts) {
            try {
                runtime.executeVoidScript(script.content, script.name, 0);
                evaluationListener.onScriptEvaluationSuccess(script);
            } catch (V8ScriptException e) {
                evaluationListener.onScriptEvaluationFailure(script, e);
            }
        }
        // This returns true even when every script failed; failures show up only through the
        // evaluation listener.
        return true;
    }

    @Override
    public void applyScripts(Object state, List<Pair<String, String>> scripts) throws PluginException {
        // In each pair, first is the script name and second is its source. The first failure stops
        // the loop, and the scripts evaluated before it stay applied.
        for (Pair<String, String> script : scripts) {
            try {
                runtime.executeVoidScript(script.second, script.first, 0);
            } catch (V8ScriptException e) {
                throw new PluginException("script " + script.first + " failed: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public String callString(Object state, String name, Object[] args) throws PluginException {
        Object result = call(name, args);
        // call has already closed a V8Value result, so only primitive results become strings; a JS
        // return of 42 arrives as an Integer and yields "42".
        return result == null || result instanceof V8Value ? null : result.toString();
    }

    @Override
    public int callInt(Object state, String name, Object[] args) throws PluginException {
        // A JS return of 2.5 arrives as a Double and gives 2 here; a string or object makes
        // toNumber throw.
        return toNumber(name, call(name, args)).intValue();
    }

    @Override
    public long callLong(Object state, String name, Object[] args) throws PluginException {
        return toNumber(name, call(name, args)).longValue();
    }

    @Override
    public void callVoid(Object state, String name, Object[] args) throws PluginException {
        call(name, args);
    }

    @Override
    public void close(Object state) throws PluginException {
        // The loop iterates over a copy, so a removeHttpClient call made while a client closes
        // cannot break the iteration.
        for (V8HttpClient client : new ArrayList<>(httpClients)) {
            client.close();
        }
        httpClients.clear();
        // Passing false skips J2V8's report of handles still unreleased.
        runtime.release(false);
    }

    void addHttpClient(V8HttpClient client) {
        httpClients.add(client);
    }

    void removeHttpClient(V8HttpClient client) {
        httpClients.remove(client);
    }

    private static Number toNumber(String name, Object result) throws PluginException {
        if (!(result instanceof Number)) {
            throw new PluginException(name + " did not return a number: " + result);
        }
        return (Number) result;
    }

    private Object call(String name, Object[] args) throws PluginException {
        // The global's type is checked first, so a name that is absent or not a function throws
        // FunctionNotDefinedException with no cause and nothing is executed.
        if (runtime.getType(name) != V8Value.V8_FUNCTION) {
            throw new FunctionNotDefinedException(name, null);
        }
        V8Array parameters = new V8Array(runtime);
        try {
            // A null args array is treated as no arguments.
            for (Object arg : args != null ? args : new Object[0]) {
                if (arg == null) {
                    parameters.pushNull();
                } else if (arg instanceof Integer) {
                    parameters.push((int) (Integer) arg);
                } else if (arg instanceof Number) {
                    parameters.push(((Number) arg).doubleValue());
                } else if (arg instanceof Boolean) {
                    parameters.push((boolean) (Boolean) arg);
                } else {
                    // Any other object, a String included, is pushed as its toString.
                    parameters.push(arg.toString());
                }
            }
            Object result = runtime.executeFunction(name, parameters);
            // A returned object or array is closed here and then returned anyway, so callers must
            // not use it as a live handle.
            if (result instanceof V8Value) {
                ((V8Value) result).close();
            }
            return result;
        } catch (V8ScriptException e) {
            // String.valueOf turns a missing JS message into the text "null".
            String message = String.valueOf(e.getJSMessage());
            int at = message.indexOf(FUNCTION_NOT_DEFINED);
            if (at >= 0) {
                // For a message "Error: __FUNCTION_NOT_DEFINED_EXCEPTION__getKey", the reported
                // name is "getKey".
                throw new FunctionNotDefinedException(message.substring(at + FUNCTION_NOT_DEFINED.length()), e);
            }
            throw new PluginException("script " + name + " failed: " + message, e);
        } finally {
            // The argument array is closed on every path, including both throws.
            parameters.close();
        }
    }
}
