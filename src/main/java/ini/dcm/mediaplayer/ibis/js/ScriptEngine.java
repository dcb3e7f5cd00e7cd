package ini.dcm.mediaplayer.ibis.js;

import android.util.Pair;

import ini.dcm.mediaplayer.plugin.PluginException;
import ini.dcm.mediaplayer.plugin.PluginScripts.ScriptSource;

import java.util.List;

/**
 * A script runtime driven by ScriptHandler on its looper thread. state is the handler's engine
 * state, handed back on every call.
 */
interface ScriptEngine {
    interface ErrorListener {
        /** An error in work the scripts started and nobody waits for (an HTTP callback). */
        void onAsynchronousError(Exception error);
    }

    interface EvaluationListener {
        void onScriptEvaluationSuccess(ScriptSource script);
        void onScriptEvaluationFailure(ScriptSource script, Exception error);
    }

    /** Evaluates the session's scripts; true once the session is ready for calls. */
    boolean start(EvaluationListener evaluationListener, ErrorListener errorListener) throws PluginException;

    void applyScripts(Object state, List<Pair<String, String>> scripts) throws PluginException;

    String callString(Object state, String name, Object[] args) throws PluginException;

    int callInt(Object state, String name, Object[] args) throws PluginException;

    long callLong(Object state, String name, Object[] args) throws PluginException;

    void callVoid(Object state, String name, Object[] args) throws PluginException;

    void close(Object state) throws PluginException;
}
