/*
 * Runs JavaScript player plugins in two script engines, each on its own HandlerThread: "base" for
 * the adaptive streaming, network and DRM scripts, and "qoe" for the QoE script. The player
 * reaches them through bridge objects, which fall back to a JavaPlugin when a script call fails.
 * Preparation is asynchronous: prepare hands the plugin name to PluginUpdateManager on the
 * JsPlugin thread and arms a timeout, and only once both onPrepared and onAuthSuccess have arrived
 * are the bridges built from the init message and the listener told. openSession and closeSession
 * run their work on the JsPlugin thread and block the caller on mutex until it finishes,
 * rethrowing any exception recorded there. Bridge calls serialize their arguments with Gson, call
 * an _mp_* wrapper defined in plugin_header, and parse the JSON it returns.
 */
package ini.dcm.mediaplayer.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import ini.dcm.mediaplayer.MediaLog;
import ini.dcm.mediaplayer.ibis.AuthenticationSession;
import ini.dcm.mediaplayer.ibis.QoEManager;
import ini.dcm.mediaplayer.ibis.js.PluginMethodInvocation;
import ini.dcm.mediaplayer.ibis.js.ScriptHandler;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.plugin.PluginScripts.ScriptSource;
import ini.dcm.mediaplayer.plugin.PluginInitializationMessage.Plugin.AdaptiveConfig;
import ini.dcm.mediaplayer.plugin.PluginInitializationMessage.Plugin.DrmConfig;
import ini.dcm.mediaplayer.plugin.PluginInitializationMessage.Plugin.NetworkConfig;
import ini.dcm.mediaplayer.plugin.PluginInitializationMessage.Plugin.QoeConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three listener interfaces make this object the receiver of the update manager's and the
 * authentication session's callbacks, and those callbacks drive the preparation flags below.
 */
public class JsPlugin extends BaseNativePlugin
        implements PluginUpdateManager.ScriptUpdateListener, PluginUpdateManager.PreparationCallback, AuthenticationSession.AuthenticationListener {

  public static final String TAG = "Neo.JsPlugin";
  /**
   * Milliseconds, since prepare passes it to postDelayed; it is used whenever prepare is given a
   * timeout of zero or less.
   */
  private static final long DEFAULT_PREPARATION_TIMEOUT = 2000L;
  /**
   * Engine names, also compared with script names: a script named qoe goes to the qoe engine, and
   * checkPluginByName, onUpdatedScript and onScriptUpdateDone pick the engine by these values.
   */
  static final String base = "base";
  static final String qoe = "qoe";
  /**
   * Filled by onOpenSession and emptied by onCloseSession or by a failed open, all on the JsPlugin
   * thread; scriptHandler searches it by name.
   */
  private final List<ScriptEngine> engines = new ArrayList<>(2);
  /**
   * Lock for the open/close handshake: the caller holds it while it waits, and the posted work
   * takes it to set the done flag and notify.
   */
  private final Object mutex = new Object();
  private final HandlerThread handlerThread;
  /**
   * Session operations, preparation start and the timeout are all posted here, so engines and
   * isOpen are only touched from this one thread.
   */
  private final Handler handler;
  /**
   * Built with this plugin's SharedData and Configuration; each bridge takes its fallback from it.
   */
  private final JavaPlugin fallbackPlugin;
  private final Context context;
  private final PluginUpdateManager updateManager;
  /**
   * Posted with a delay by prepare and removed by notifyPreparationDone or notifyPreparationError,
   * so it only fires if neither has run.
   */
  private final Runnable preparationTimeoutAction;
  private final AuthenticationSession authenticationSession;
  private boolean isOpen;
  /**
   * Set from onPrepared and passed on to the listener's onPrepared call as the updated flag.
   */
  private boolean scriptLoadDoneWithPluginUpdate;
  /**
   * maybeAllDone requires this and authenticationDone both to be true before it completes
   * preparation.
   */
  private boolean scriptLoadDone;
  private boolean authenticationDone;
  /**
   * These two carry an exception from the JsPlugin thread back to the blocked caller of
   * openSession or closeSession; each call clears them first.
   */
  private PluginException pluginException;
  private IllegalStateException illegalStateException;
  /**
   * Set by prepare: the listener is always called through a post to this handler, never directly
   * on the JsPlugin thread.
   */
  private Handler preparationHandler;
  private NativePlugin.PreparationListener preparationListener;
  /**
   * The four bridges stay null until applyScriptSpecificConfigs finds a matching param, so their
   * getters return null for any plugin missing from the init message.
   */
  private AdaptivePluginBridge adaptivePlugin;
  private NetworkPluginBridge networkPlugin;
  private DrmPluginBridge drmPlugin;
  private QoePluginBridge qoePlugin;
  /**
   * Built from the QoE param of the init message and returned by getInitialQoeConfig.
   */
  private Plugin.Settings qoeConfigFromInitData;
  /**
   * Stored by onPrepared and read by maybeAllDone when both flags are set.
   */
  private PluginInitializationMessage pluginInitMessage;
  /**
   * Cached scripts live here; each bridge's deleteCachedScript removes one entry by its plugin
   * name.
   */
  private final ContentCache scriptStore;

  public JsPlugin(Context context) {
    // A fresh SharedData and Configuration go to the base class, and the fallback below is built
    // from the same two objects, so both plugins share that state.
    super(
            new NativePlugin.SharedData(), // data sharing
            new NativePlugin.Configuration() // config sharing
    );
    this.context = context;
    isOpen = false;

    handlerThread = new HandlerThread("JsPlugin");
    // The thread must be started before getLooper is read, since HandlerThread.getLooper returns
    // null for a thread that is not alive.
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());

    fallbackPlugin = new JavaPlugin(context,
        getSharedData(), // data sharing
        getConfiguration() // config sharing
    );

    adaptivePlugin = null;
    networkPlugin = null;
    drmPlugin = null;
    qoePlugin = null;
    scriptStore = new ContentCache(context, "NEO_SCRIPT_STABLE_1");

    // The update manager uses the same looper as this plugin; this is passed twice, once for each
    // of the two interfaces it implements for the manager.
    updateManager = new PluginUpdateManager(scriptStore, this, this, handlerThread.getLooper());
    authenticationSession = new AuthenticationSession(context);
    // One Runnable instance is kept so that removeCallbacks can find the exact object postDelayed
    // queued.
    preparationTimeoutAction = new Runnable() {
      @Override
      public void run() {
        handlePreparationTimeout();
      }
    };
  }

  /**
   * True only when the matching bridge was created from the init message; any other name,
   * including a differently cased one, gives false, so updates for plugins that were not
   * configured are ignored.
   */
  private boolean checkPluginByName(String pluginName) {
    switch (pluginName) {
      case "network":
        return (networkPlugin != null);
      case "adaptivestreaming":
        return (adaptivePlugin != null);
      case "qoe":
        return (qoePlugin != null);
      case "drm":
        return (drmPlugin != null);
      default:
        return false;
    }
  }

  /**
   * Turns Gson's JsonSyntaxException into PluginException, so a malformed script result takes the
   * same fallback path as a failed call. A null input yields null rather than an exception, which
   * is why some callers check the result.
   */
  private static <T> T fromJsonWrapper(Gson gson, String json, Class<T> classOfT) throws PluginException {
    T ret;
    try {
      ret = gson.fromJson(json, classOfT);
    } catch (JsonSyntaxException e) {
      throw new PluginException("invalid json: " + json);
    }
    return ret;
  }

  /**
   * Runs on the JsPlugin thread when the delay set in prepare expires: it stops script preparation
   * and any pending authentication, then reports a PluginException with code 3.
   */
  private void handlePreparationTimeout() {
    updateManager.cancel();
    authenticationSession.cancelPending();
    notifyPreparationError(new PluginException("Preparation timed out: ", 3));
  }

  /**
   * The bridges are built from pluginInitMessage before the listener is told, so the getters
   * already return them when onPrepared reaches the listener.
   */
  private void maybeAllDone() {
    MediaLog.i(TAG, "maybeAllDone: script=" + scriptLoadDone + " auth=" + authenticationDone);
    if (scriptLoadDone && authenticationDone) {
      applyScriptSpecificConfigs(pluginInitMessage);
      notifyPreparationDone();
    }
  }

  /**
   * Cancels the timeout, then posts onPrepared. The listener is cleared after the call, so a
   * second completion or a later error finds null and is dropped.
   */
  private void notifyPreparationDone() {
    handler.removeCallbacks(preparationTimeoutAction);
    if (preparationHandler != null && preparationListener != null) {
      preparationHandler.post(new Runnable() {
        @Override
        public void run() {
          if (preparationListener != null) {
            preparationListener.onPrepared("plugin.init.updated", scriptLoadDoneWithPluginUpdate);
            preparationListener = null;
          }
        }
      });
    }
  }

  /**
   * Same pattern as notifyPreparationDone, but the listener is kept, so more than one error can
   * reach it. The null check inside the runnable matters because a completion may clear the
   * listener before this post runs.
   */
  private void notifyPreparationError(final Exception e) {
    handler.removeCallbacks(preparationTimeoutAction);
    if (preparationHandler != null && preparationListener != null) {
      preparationHandler.post(new Runnable() {
        @Override
        public void run() {
          if (preparationListener != null) {
            preparationListener.onPreparationError(e);
          }
        }
      });
    }
  }

  /**
   * Runs on the JsPlugin thread. A second close throws IllegalStateException, which closeSession
   * rethrows to its caller. Once the list is empty, bridge calls throw in scriptHandler and go to
   * their fallbacks.
   */
  private void onCloseSession() throws IllegalStateException {
    MediaLog.d(TAG, "closeSession");

    if (isOpen == false) {
      throw new IllegalStateException("plugin session is already closed");
    }

    isOpen = false;

    // Each engine's session is closed first and its thread quit after.
    for (ScriptEngine engine : engines) {
      engine.handler.closeSession();
      engine.thread.quit();
    }
    engines.clear();
  }

  /**
   * Runs on the JsPlugin thread. The engines are added to the list before onScripts because
   * onScripts iterates that list to open each engine, base first and then qoe.
   */
  private void onOpenSession() throws PluginException, IllegalStateException {
    MediaLog.d(TAG, "openSession");

    if(isOpen == true) {
      throw new IllegalStateException("plugin session is already open");
    }

    // initialize base script engine
    final ScriptEngine baseEngine = new ScriptEngine(context, base);
    engines.add(baseEngine);

    // initialize qoe script engine
    final ScriptEngine qoeEngine = new ScriptEngine(context, qoe);
    engines.add(qoeEngine);

    final List<ScriptSource> scripts = updateManager.getScripts();
    try {
      onScripts(scripts);
    } catch (PluginException e) {
      for (ScriptEngine engine : engines) {
        engine.handler.closeSession();
        engine.thread.quit();
      }
      engines.clear();
      throw e;
    }
    isOpen = true;
  }

  /**
   * Linear search by exact engine name. It throws PluginException when the engine is absent, as
   * before openSession or after closeSession, and every bridge catches that and uses its fallback.
   */
  private ScriptHandler scriptHandler(String scriptName) throws PluginException {
    for (ScriptEngine engine : engines) {
      if (engine.name.equals(scriptName)) {
        return engine.handler;
      }
    }
    throw new PluginException("script handler may be destroyed");
  }

  /**
   * Orders systems by descending priority: priorities 1, 5, 3 come out as 5, 3, 1. The list is
   * copied first so the caller's list is not reordered, and Collections.sort is stable, so equal
   * priorities keep their input order. Null or empty input gives an empty array.
   */
  private static DrmConfig.ProtectionSystem[] sortProtectionSystemsByPriority(List<DrmConfig.ProtectionSystem> systems) {
    if (systems == null || systems.size() <= 0) {
      return new DrmConfig.ProtectionSystem[0];
    }

    List<DrmConfig.ProtectionSystem> prioritized = new ArrayList<>(systems);
    Collections.sort(prioritized, new Comparator<DrmConfig.ProtectionSystem>() {
      @Override
      public int compare(DrmConfig.ProtectionSystem lhs, DrmConfig.ProtectionSystem rhs) {
        return -(lhs.priority - rhs.priority);
      }
    });

    return prioritized.toArray(new DrmConfig.ProtectionSystem[prioritized.size()]);
  }

  /**
   * Called from maybeAllDone once scripts and authentication are both ready. Each plugin entry
   * creates a new bridge of the kind its param type names, replacing any earlier one; an entry
   * with a null param is logged and skipped.
   */
  public void applyScriptSpecificConfigs(PluginInitializationMessage pluginInitMessage) {
    for (Map.Entry<String, PluginInitializationMessage.Plugin> entry : pluginInitMessage.plugins.entrySet()) {
      PluginInitializationMessage.Plugin plugin = entry.getValue();

      if (plugin.param == null) {
        MediaLog.w(TAG, "unsupported configuration type " + plugin.name + " " + plugin.version);
        continue;
      }

      if (plugin.param instanceof QoeConfig) {
        qoePlugin = new QoePluginBridge();
        QoeConfig qoeConfig = (QoeConfig) plugin.param;
        // The server URL is stored in the shared configuration under both keys; useCache and
        // maxRetries are kept for getInitialQoeConfig.
        if(qoeConfig.serverUrl != null) {
          getConfiguration().set("plugin.qoe.serverURL", qoeConfig.serverUrl);
          getConfiguration().set(".plugin.qoe.serverURL.original", qoeConfig.serverUrl);
        }
        qoeConfigFromInitData = new Plugin.Settings();
        qoeConfigFromInitData.useCache = qoeConfig.useCache;
        qoeConfigFromInitData.maxRetries = qoeConfig.maxRetries;
      } else if (plugin.param instanceof DrmConfig) {
        drmPlugin = new DrmPluginBridge();
        try {
          // protectionSystemPriorities receives the UUIDs in descending priority. Any exception
          // while sorting or parsing, such as a uuid string that UUID.fromString rejects, discards
          // the whole list and leaves an empty array.
          DrmConfig.ProtectionSystem[] sortedSystems = sortProtectionSystemsByPriority((((DrmConfig) plugin.param).systems));
          protectionSystemPriorities = new UUID[sortedSystems.length];
          for (int i = 0; i < sortedSystems.length; ++i) {
            protectionSystemPriorities[i] = UUID.fromString(sortedSystems[i].uuid);
          }
        } catch (Exception e) {
          MediaLog.w(TAG, "invalid drm element", e);
          protectionSystemPriorities = new UUID[0];
        }
      } else if (plugin.param instanceof AdaptiveConfig) {
        // The bridge gets a new default AdaptiveStreamingConfiguration; no field of the
        // AdaptiveConfig param is copied into it.
        adaptivePlugin = new AdaptivePluginBridge();
        NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration adaptiveConfig = new NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration();
        adaptivePlugin.setConfiguration(adaptiveConfig);
      } else if (plugin.param instanceof NetworkConfig) {
        // The network param carries nothing that is applied here; only the bridge is created.
        networkPlugin = new NetworkPluginBridge();
      }
    }
  }

  @Override
  public void closeSession() throws IllegalStateException {
    synchronized (mutex) {
      illegalStateException = null;
      // A one-element array lets the anonymous Runnable set a flag that the waiting thread reads.
      final boolean[] done = {false};
      handler.post(new Runnable() {
        @Override
        public void run() {
          try {
            onCloseSession();
          } catch (IllegalStateException e) {
            illegalStateException = e;
          } finally {
            synchronized (mutex) {
              done[0] = true;
              mutex.notify();
            }
          }
        }
      });
      awaitDone(done);
      // Recorded on the JsPlugin thread and rethrown here on the caller's thread.
      if (illegalStateException != null) {
        throw illegalStateException;
      }
    }
  }

  /**
   * Waits on mutex, which the caller holds, until the posted work sets done[0]. An interrupt does not
   * end the wait; it is restored once the work is done.
   */
  private void awaitDone(boolean[] done) {
    boolean interrupted = false;
    // The flag is checked in a loop because wait can also return spuriously or on interrupt.
    while (!done[0]) {
      try {
        mutex.wait();
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public NativePlugin.AdaptivePlugin getAdaptivePlugin() {
    return adaptivePlugin;
  }

  @Override
  public NativePlugin.DRMPlugin getDrmPlugin() {
    return drmPlugin;
  }

  /**
   * Passes the base class the useCache and maxRetries values from the init message; null if the
   * message carried no QoE param.
   */
  @Override
  protected Plugin.Settings getInitialQoeConfig() {
    return qoeConfigFromInitData;
  }

  @Override
  public NativePlugin.NetworkPlugin getNetworkPlugin() {
    return networkPlugin;
  }

  @Override
  public NativePlugin.QOEPlugin getQOEPlugin() {
    return qoePlugin;
  }

  @Override
  public void onAsynchronousExecutionError(PluginException pluginException) {
    notifyError(pluginException);
  }

  @Override
  public void onAuthFailure(IOException e) {
    MediaLog.i(TAG, "authentication failed " + e);
    notifyPreparationError(e);
    authenticationDone = false;
    maybeAllDone();
  }

  @Override
  public void onAuthRenewFailure(IOException e) {
    MediaLog.i(TAG, "authentication renew failed " + e);
  }

  @Override
  public void onAuthRenewSuccess() {
    MediaLog.i(TAG, "authentication renew succeeded");
    // Passes the renewed token to the registered QoE manager, if there is one, so later reports
    // use it.
    if (getQoeManager() != null && authenticationSession != null) {
      getQoeManager().setAuthToken(authenticationSession.getToken());
    }
  }

  @Override
  public void onAuthSuccess() {
    MediaLog.i(TAG, "authentication succeeded");
    // Completion still waits for onPrepared if the scripts are not loaded yet.
    authenticationDone = true;
    maybeAllDone();
  }

  /**
   * Called with the authentication information received from the plugin.
   */
  @Override
  public void onAuthenticationInfo(String encryptedKeyProvider, String provider) {
    // This object is passed as the session's listener, so the outcome comes back through
    // onAuthSuccess or onAuthFailure.
    authenticationSession.startAuthentication(provider, encryptedKeyProvider, this);
  }

  @Override
  public void onAuthenticationInfoFailure(PluginException e) {
    MediaLog.d(TAG, "auth failed..");
    // Reported as a preparation error; notifyPreparationError also removes the timeout, so no
    // timeout error follows.
    notifyPreparationError(e);
  }

  @Override
  public void onPreparationFailed(Exception e) {
    notifyPreparationError(e);
  }

  /**
   * Called when plugin is prepared
   *
   * @param updated {@code true} if scripts are updated. {@code false} otherwise.
   */
  @Override
  public void onPrepared(boolean updated, PluginInitializationMessage pluginInitMessage) {
    this.scriptLoadDoneWithPluginUpdate = updated;
    this.pluginInitMessage = pluginInitMessage;
    scriptLoadDone = true;
    // If onAuthSuccess has not arrived yet, maybeAllDone does nothing and completion happens
    // there.
    maybeAllDone();
  }

  @Override
  public void onScriptUpdateDone(Set<String> scriptNames) throws PluginException {
    // Only the footer is reloaded here: it attaches DRMPlugin.setKeyResponse and
    // QOEPlugin.provideQOEResponse and requestShowAlert, each forwarding to __plugin_callbacks.
    // Running it again after an update reattaches them to objects the new script may have
    // replaced.
    List<Pair<String, String>> css = new ArrayList<>();

    // Same text as the footer that onScripts appends to every engine.
    final String footer =
        "\n" +
            "if (typeof DRMPlugin !== 'undefined') {\n" +
            "\n" +
            "  DRMPlugin.setKeyResponse = function(\n" +
            "      sessionId /* number */,\n" +
            "      keyResponse /* KeyResponse */) {\n" +
            "    __mp_global.checkFunction('DRMPlugin.setKeyResponse');\n" +
            "\n" +
            "    var jsonKeyResponse = JSON.stringify(keyResponse);\n" +
            "\n" +
            "    __plugin_callbacks.setKeyResponse(sessionId, jsonKeyResponse);\n" +
            "  }\n" +
            "}\n" +
            "\n" +
            "if (typeof QOEPlugin !== 'undefined') {\n" +
            "  QOEPlugin.provideQOEResponse = function(response) {\n" +
            "    __plugin_callbacks.provideQOEResponse(response);\n" +
            "  }\n" +
            "\n" +
            "  QOEPlugin.requestShowAlert = function(\n" +
            "      alertInfo /* AlertInfo */,\n" +
            "      viewInfo /* ViewInfo */,\n" +
            "      charset /* string */) {\n" +
            "    var alert = JSON.stringify(alertInfo);\n" +
            "    var view = JSON.stringify(viewInfo);\n" +
            "    if (!alert)\n" +
            "      alert = null;\n" +
            "    if (!view)\n" +
            "      view = null;\n" +
            "    if (!charset)\n" +
            "      charset = null;\n" +
            "\n" +
            "    __plugin_callbacks.requestShowAlert (alert, view, charset);\n" +
            "  }\n" +
            "}\n" +
            "\n" +
            "\n";

    css.add(new Pair<>("plugin_footer", footer));

    boolean qoePluginUpdated = false;
    boolean basePluginUpdated = false;

    // Each engine gets the footer at most once, however many of its scripts changed. Example:
    // names network, drm and qoe with all bridges present run it once on base and once on qoe; a
    // name with no bridge is skipped.
    for (String scriptName: scriptNames) {
      if (checkPluginByName(scriptName)) {
        if (scriptName.equalsIgnoreCase(qoe) && !qoePluginUpdated) {
          scriptHandler(qoe).updateScripts(css);
          qoePluginUpdated = true;
        } else if (!basePluginUpdated) {
          scriptHandler(base).updateScripts(css);
          basePluginUpdated = true;
        }
      }
    }
  }

  @Override
  public void onScriptUpdateResult(String scriptName, boolean result) {
    // Maps the script name to an InfoCode and forwards the result as an info event.
    notifyInfo(InfoCode.fromScriptName(scriptName), result);
  }

  /**
   * Builds each engine's script list in a fixed order. First the HTTPRequest stub, then
   * plugin_header, which redefines HTTPRequest.prototype.open, send and getResponseHeader and so
   * must come after the stub. Next come the plugin scripts for that engine, and last the footer, which extends objects
   * those scripts define. Both engines get the header and footer. Only the plugin scripts differ.
   */
  @Override
  public void onScripts(List<ScriptSource> scripts) throws PluginException {
    MediaLog.d(TAG, "onScripts");

    // A fresh list is built for each engine, and that engine's session is opened with it.
    for (final ScriptEngine engine : engines) {
      List<ScriptSource> subset = new ArrayList<>();

      // The stub's own send only logs the body and calls onload if it is set, while abort and
      // getAllResponseHeaders do nothing.
      subset.add(new ScriptSource(
          "httprequest",
          "0.0.0",
          false,
          "\n" +
          "function HTTPRequest() {\n" +
          "  ReadyState = {\n" +
          "    UNSENT : 0,\n" +
          "    OPENED : 1,\n" +
          "    HEADERS_RECEIVED : 2,\n" +
          "    LOADING : 3,\n" +
          "    DONE : 4\n" +
          "  };\n" +
          "\n" +
          "  ResponseType = {\n" +
          "    arraybuffer : 'arraybuffer',\n" +
          "    text : 'text'\n" +
          "  };\n" +
          "\n" +
          "  readyState: ReadyState.UNSET,\n" +
          "\n" +
          "  // event handlers\n" +
          "  // addEventListener?\n" +
          "  this.onloadstart;\n" +
          "  this.onprogress;\n" +
          "  this.onabort;\n" +
          "  this.onerror;\n" +
          "  this.onload;\n" +
          "  this.ontimeout;\n" +
          "  this.onloadend;\n" +
          "\n" +
          "  // Request\n" +
          "  this.method;\n" +
          "  this.url;\n" +
          "  this.timeout;\n" +
          "  this.async;\n" +
          "  this.requestHeaders = [];\n" +
          "\n" +
          "  // response\n" +
          "  this.responseURL;\n" +
          "  this.status;\n" +
          "  this.responseType;\n" +
          "  this.responseHeaders = [];\n" +
          "\n" +
          "  this.response; // array buffer\n" +
          "  this.responseText;\n" +
          "}\n" +
          "\n" +
          "HTTPRequest.prototype = {\n" +
          "// open = function(method, url, async = true, username = null, password = null) {\n" +
          "  open: function(method, url, async, username, password) {\n" +
          "    this.readyState = ReadyState.OPENED;\n" +
          "  },\n" +
          "\n" +
          "  setRequestHeader: function(name, value) {\n" +
          "    var pair = [name, value];\n" +
          "    this.requestHeaders.push(pair);\n" +
          "  },\n" +
          "\n" +
          "  send: function(body) {\n" +
          "    console.log('send ' + body);\n" +
          "    if (typeof this.onload !== 'undefined') {\n" +
          "      this.onload();\n" +
          "    }\n" +
          "  },\n" +
          "\n" +
          "  abort: function() {\n" +
          "  },\n" +
          "\n" +
          "  getResponseHeader: function(name) {\n" +
          "    return '';\n" +
          "  },\n" +
          "\n" +
          "  getAllResponseHeaders: function() {\n" +
          "    return '';\n" +
          "  },\n" +
          "}\n" +
          ""
      ));

      // Defines __mp_global.checkFunction, which walks a dotted name such as
      // NetworkPlugin.onManifestRequest from the global object and throws a string beginning
      // __FUNCTION_NOT_DEFINED_EXCEPTION__ when a part is missing or not function-like. Its send
      // passes the request as this to __http_request_send, and __finish reads and deletes the
      // __-prefixed fields to choose ontimeout, onerror or onload. Each _mp_* function the bridges
      // call parses its JSON arguments and calls the plugin object; request and configuration
      // hooks return the changed object as JSON.
      subset.add(new ScriptSource(
          "plugin_header",
          "0.0.0",
          false,
          "\n" +
              "// returns the global object of the JavaScript engine\n" +
              "function _getGlobal() {\n" +
              "  return (function() {\n" +
              "    return this;\n" +
              "  }).call(null);\n" +
              "}\n" +
              "\n" +
              "// a class that contains global variables for internal use\n" +
              "var __mp_global = new function() {\n" +
              "\n" +
              "  this.showLog = true;\n" +
              "\n" +
              "  this.printLog = function(message) {\n" +
              "    if (this.showLog == true) {\n" +
              "      console.log('JSPlugin: ' + message);\n" +
              "    }\n" +
              "  }\n" +
              "\n" +
              "  this.throwFunctionNotDefinedException = function(functionName) {\n" +
              "    if (functionName === undefined) // function name\n" +
              "      functionName = '??';\n" +
              "\n" +
              "    // the player will handle this string\n" +
              "    throw '__FUNCTION_NOT_DEFINED_EXCEPTION__' + functionName;\n" +
              "  }\n" +
              "\n" +
              "  this.checkFunction = function(functionName) {\n" +
              "    this.printLog('calling ' + functionName);\n" +
              "\n" +
              "    if (functionName === undefined) {\n" +
              "      this.throwFunctionNotDefinedException(functionName);\n" +
              "    }\n" +
              "\n" +
              "    var names = functionName.split('.');\n" +
              "\n" +
              "    var cur;\n" +
              "    for (var index in names) {\n" +
              "      var containingObject;\n" +
              "      if (index == 0) {\n" +
              "        containingObject = _getGlobal();\n" +
              "      } else {\n" +
              "        containingObject = cur;\n" +
              "      }\n" +
              "\n" +
              "      objectName = names[index];\n" +
              "\n" +
              "      cur = containingObject[objectName];\n" +
              "      if (cur === undefined) {\n" +
              "        this.throwFunctionNotDefinedException(functionName);\n" +
              "      }\n" +
              "      if (!(cur && cur.constructor && cur.call && cur.apply)) {\n" +
              "        this.throwFunctionNotDefinedException(functionName);\n" +
              "      }\n" +
              "    }\n" +
              "    return;\n" +
              "  }\n" +
              "}\n" +
              "\n" +
              "///////////////////////////////////////\n" +
              "// HTTPRequest\n" +
              "///////////////////////////////////////\n" +
              "\n" +
              "HTTPRequest.prototype.open = function(method, url, async, username, password) {\n" +
              "  this.readyState = ReadyState.OPENED;\n" +
              "  if (typeof async === 'undefined') {\n" +
              "    this.async = true;\n" +
              "  } else {\n" +
              "    this.async = async;\n" +
              "  }\n" +
              "\n" +
              "  this.method = method || 'GET';\n" +
              "  this.url = url;\n" +
              "\n" +
              "  // this.onreadystatechange();\n" +
              "}\n" +
              "\n" +
              "HTTPRequest.prototype.send = function(data) {\n" +
              "  var self = this;\n" +
              "\n" +
              "  __http_request_send.call(self, data);\n" +
              "}\n" +
              "\n" +
              "\n" +
              "\n" +
              "HTTPRequest.prototype.__finish = function() {\n" +
              "  var self = this;\n" +
              "\n" +
              "  var statusText = self.__statusText;\n" +
              "  var errorCode = self.__errorCode;\n" +
              "  var errorMessage = self.__errorMessage;\n" +
              "  var timedout = self.__timedout;\n" +
              "  var aborted = self.__aborted;\n" +
              "  delete self.__statusText;\n" +
              "  delete self.__errorCode;\n" +
              "  delete self.__timedout;\n" +
              "  delete self.__errorMessage;\n" +
              "  delete self.__aborted;\n" +
              "\n" +
              "  // onabort is not implemented yet\n" +
              "  if (timedout) {\n" +
              "    if (self.ontimeout) {\n" +
              "      self.ontimeout();\n" +
              "    } else {\n" +
              "      console.log('HTTPRequest: ontimeout is not registered');\n" +
              "    }\n" +
              "  } else if (errorCode != 0) {\n" +
              "    // for now, this class don't have any way to notify an error code.\n" +
              "    if (self.onerror !== undefined) {\n" +
              "      self.onerror();\n" +
              "    } else {\n" +
              "      console.log('HTTPRequest: onerror is not registered: ' + errorCode + \", \" + errorMessage);\n" +
              "    }\n" +
              "  } else {\n" +
              "    if (self.onload != undefined) {\n" +
              "      self.onload();\n" +
              "    } else {\n" +
              "      console.log('HTTPRequest: onload is not registered');\n" +
              "    }\n" +
              "  }\n" +
              "}\n" +
              "\n" +
              "HTTPRequest.prototype.getResponseHeader = function(header) {\n" +
              "  if (this.readyState < ReadyState.OPENED) {\n" +
              "    throw new Error('INVALID_STATE_ERR');\n" +
              "  } else {\n" +
              "    var returnedHeaders = [];\n" +
              "\n" +
              "    for (var index in this.responseHeaders) {\n" +
              "      returnedHeaders.push(this.responseHeaders[index].name + ': ' + this.responseHeaders[index].value);\n" +
              "    }\n" +
              "\n" +
              "    return returnedHeaders;\n" +
              "  }\n" +
              "}\n" +
              "\n" +
              "\n" +
              "\n" +
              "///////////////////////////////////////\n" +
              "// Network Plugin\n" +
              "///////////////////////////////////////\n" +
              "\n" +
              "\n" +
              "function _mp_networkplugin_onManifestRequest(jsonRequest) {\n" +
              "  __mp_global.checkFunction('NetworkPlugin.onManifestRequest');\n" +
              "\n" +
              "  var req = JSON.parse(jsonRequest);\n" +
              "\n" +
              "  NetworkPlugin.onManifestRequest(req);\n" +
              "\n" +
              "  var jsonRet = JSON.stringify(req);\n" +
              "\n" +
              "  return jsonRet;\n" +
              "}\n" +
              "\n" +
              "\n" +
              "function _mp_networkplugin_onManifestResponse(jsonResponse) {\n" +
              "  __mp_global.checkFunction('NetworkPlugin.onManifestResponse');\n" +
              "\n" +
              "  var resp = JSON.parse(jsonResponse);\n" +
              "\n" +
              "  NetworkPlugin.onManifestResponse(resp);\n" +
              "}\n" +
              "\n" +
              "\n" +
              "function _mp_networkplugin_onFragmentRequest(jsonRequest, mediaType /* string */) {\n" +
              "  __mp_global.checkFunction('NetworkPlugin.onFragmentRequest');\n" +
              "\n" +
              "  var req = JSON.parse(jsonRequest);\n" +
              "\n" +
              "  NetworkPlugin.onFragmentRequest(req, mediaType)\n" +
              "\n" +
              "  var jsonRet = JSON.stringify(req);\n" +
              "\n" +
              "  return jsonRet;\n" +
              "}\n" +
              "\n" +
              "function _mp_networkplugin_onFragmentResponse(jsonResponse, mediaType /* string */) {\n" +
              "  __mp_global.checkFunction('NetworkPlugin.onFragmentResponse');\n" +
              "\n" +
              "  var resp = JSON.parse(jsonResponse);\n" +
              "\n" +
              "  NetworkPlugin.onFragmentResponse(resp, mediaType);\n" +
              "}\n" +
              "\n" +
              "///////////////////////////////////////\n" +
              "// DRM Plugin\n" +
              "///////////////////////////////////////\n" +
              "\n" +
              "function _mp_drmplugin_onKeyRequired(jsonParam) {\n" +
              "  __mp_global.checkFunction('DRMPlugin.onKeyRequired');\n" +
              "\n" +
              "  var contentProtections = JSON.parse(jsonParam);\n" +
              "\n" +
              "  var ret = DRMPlugin.onKeyRequired(contentProtections)\n" +
              "\n" +
              "  var jsonRet = JSON.stringify(ret);\n" +
              "\n" +
              "  return jsonRet;\n" +
              "}\n" +
              "\n" +
              "function _mp_drmplugin_onKeyRequest(sessionId, jsonKeyRequest, jsonContentProtection) {\n" +
              "  __mp_global.checkFunction('DRMPlugin.onKeyRequest');\n" +
              "\n" +
              "  var keyRequest = JSON.parse(jsonKeyRequest);\n" +
              "  var contentProtection = JSON.parse(jsonContentProtection);\n" +
              "\n" +
              "  DRMPlugin.onKeyRequest(sessionId, keyRequest, contentProtection);\n" +
              "};\n" +
              "\n" +
              "function _mp_drmplugin_onKeyResult(sessionId, jsonKeyResult) {\n" +
              "  __mp_global.checkFunction('DRMPlugin.onKeyResult');\n" +
              "  var keyResult = JSON.parse(jsonKeyResult);\n" +
              "  DRMPlugin.onKeyResult(sessionId, keyResult);\n" +
              "}\n" +
              "\n" +
              "///////////////////////////////////////\n" +
              "// Adaptive Streaming Plugin\n" +
              "///////////////////////////////////////\n" +
              "\n" +
              "\n" +
              "function _mp_adaptivestreamingplugin_onConfiguration(jsonConfiguration) {\n" +
              "  __mp_global.checkFunction('AdaptivePlugin.onConfiguration');\n" +
              "\n" +
              "  var conf = JSON.parse(jsonConfiguration);\n" +
              "\n" +
              "  AdaptivePlugin.onConfiguration(conf);\n" +
              "\n" +
              "  var jsonRet = JSON.stringify(conf);\n" +
              "\n" +
              "  return jsonRet;\n" +
              "}\n" +
              "\n" +
              "function _mp_adaptivestreamingplugin_estimateBandwidth(jsonEstimationSamples, totalBytesTransferred) {\n" +
              "  __mp_global.checkFunction('AdaptivePlugin.estimateBandwidth');\n" +
              "  console.log(\"samples: \" + jsonEstimationSamples);\n" +
              "\n" +
              "  var samples = JSON.parse(jsonEstimationSamples);\n" +
              "\n" +
              "  var bw = AdaptivePlugin.estimateBandwidth(samples, totalBytesTransferred);\n" +
              "  return bw;\n" +
              "}\n" +
              "\n" +
              "function _mp_adaptivestreamingplugin_determineNextRepresentation(\n" +
              "    jsonStream, jsonRepresentations, lastRepresentationIndex, estimatedBandwidth, cachedDuration) {\n" +
              "  __mp_global.checkFunction('AdaptivePlugin.determineNextRepresentation');\n" +
              "\n" +
              "  var stream = JSON.parse(jsonStream);\n" +
              "  var representations = JSON.parse(jsonRepresentations);\n" +
              "\n" +
              "  var nextRepresentation = AdaptivePlugin.determineNextRepresentation(\n" +
              "      stream, representations, lastRepresentationIndex, estimatedBandwidth, cachedDuration);\n" +
              "\n" +
              "  return nextRepresentation;\n" +
              "}\n" +
              "\n" +
              "///////////////////////////////////////\n" +
              "// QOE Plugin\n" +
              "///////////////////////////////////////\n" +
              "\n" +
              "function _mp_qoeplugin_onConfiguration(jsonConfig) {\n" +
              "  __mp_global.checkFunction('QOEPlugin.onConfiguration');\n" +
              "  var conf = JSON.parse(jsonConfig);\n" +
              "\n" +
              "  QOEPlugin.onConfiguration(conf);\n" +
              "\n" +
              "  jsonConfig = JSON.stringify(conf);\n" +
              "  console.log('result: ' + jsonConfig);\n" +
              "  return jsonConfig;\n" +
              "}\n" +
              "\n" +
              "function _mp_qoeplugin_onQOEEvent(downloadReportMessage, properties) {\n" +
              "  __mp_global.checkFunction('QOEPlugin.onQOEEvent');\n" +
              "var props = JSON.parse(properties);\n" +
              "\n" +
              "  QOEPlugin.onQOEEvent(downloadReportMessage, props);\n" +
              "}\n" +
              ""
      ));

      // The qoe engine takes only the script named qoe, and the base engine takes
      // adaptivestreaming, network and drm; any other name goes to neither. Example: scripts qoe,
      // network, foo give qoe to one engine and network to the other, in input order.
      for (ScriptSource script : scripts) {
        boolean selected = false;

        if (engine.name.equals(qoe) && script.name.equals(qoe)) {
        selected = true;
        } else if (engine.name.equals(base)) {
             if (script.name.equals("adaptivestreaming") ||
                script.name.equals("network") ||
                script.name.equals("drm")) {
              selected = true;
             }
        }

        if (selected) {
          subset.add(script);
        }
      }

      // The footer comes last because it only extends DRMPlugin and QOEPlugin when the scripts
      // above have defined them.
      subset.add(new ScriptSource(
              "plugin_footer",
              "0.0.0",
              false,
              "" +
                      "\n" +
                      "if (typeof DRMPlugin !== 'undefined') {\n" +
                      "\n" +
                      "  DRMPlugin.setKeyResponse = function(\n" +
                      "      sessionId /* number */,\n" +
                      "      keyResponse /* KeyResponse */) {\n" +
                      "    __mp_global.checkFunction('DRMPlugin.setKeyResponse');\n" +
                      "\n" +
                      "    var jsonKeyResponse = JSON.stringify(keyResponse);\n" +
                      "\n" +
                      "    __plugin_callbacks.setKeyResponse(sessionId, jsonKeyResponse);\n" +
                      "  }\n" +
                      "}\n" +
                      "\n" +
                      "if (typeof QOEPlugin !== 'undefined') {\n" +
                      "  QOEPlugin.provideQOEResponse = function(response) {\n" +
                      "    __plugin_callbacks.provideQOEResponse(response);\n" +
                      "  }\n" +
                      "\n" +
                      "  QOEPlugin.requestShowAlert = function(\n" +
                      "      alertInfo /* AlertInfo */,\n" +
                      "      viewInfo /* ViewInfo */,\n" +
                      "      charset /* string */) {\n" +
                      "    var alert = JSON.stringify(alertInfo);\n" +
                      "    var view = JSON.stringify(viewInfo);\n" +
                      "    if (!alert)\n" +
                      "      alert = null;\n" +
                      "    if (!view)\n" +
                      "      view = null;\n" +
                      "    if (!charset)\n" +
                      "      charset = null;\n" +
                      "\n" +
                      "    __plugin_callbacks.requestShowAlert (alert, view, charset);\n" +
                      "  }\n" +
                      "}\n" +
                      "\n" +
                      "\n"));
      final List<ScriptSource> css = subset;
      // The Handler wraps the calling thread's looper, which is the JsPlugin thread when reached
      // through openSession. Every engine gets the same shared data and configuration, plus its
      // own PluginCallbackInvoker.
      engine.handler.openSession(css, this, new Handler(Looper.myLooper()), this.getSharedData(), this.getConfiguration(), new PluginCallbackInvoker());
    }
  }

  @Override
  public boolean onUpdatedScript(String scriptName, String content) throws PluginException {
    List<Pair<String, String>> css = new ArrayList<>();
    if (checkPluginByName(scriptName)) {
      css.add(new Pair<>(scriptName, content));
      if (scriptName.equals(qoe)) {
        scriptHandler(qoe).updateScripts(css);
      }else {
        scriptHandler(base).updateScripts(css);
      }
      return true;
    }
    return false;
  }

  @Override
  public void openSession() throws PluginException, IllegalStateException {
    synchronized (mutex) {
      pluginException = null;
      illegalStateException = null;
      final boolean[] done = {false};
      handler.post(new Runnable() {
        @Override
        public void run() {
          try {
            onOpenSession();
          } catch (PluginException e) {
            pluginException = e;
          } catch (IllegalStateException e) {
            illegalStateException = e;
          } finally {
            synchronized (mutex) {
              done[0] = true;
              mutex.notify();
            }
          }
        }
      });
      awaitDone(done);
      if (pluginException != null) {
        throw pluginException;
      }
      if (illegalStateException != null) {
        throw illegalStateException;
      }
    }
  }

  @Override
  public void prepare(final String plugName, Handler handler, NativePlugin.PreparationListener listener, long prepareTimeout) {
    MediaLog.d(TAG, "preparation start");

    preparationHandler = handler;
    preparationListener = listener;

    // use default if illegal configuration was given
    if (prepareTimeout <= 0) {
      prepareTimeout = DEFAULT_PREPARATION_TIMEOUT;
    }

    final long timeout = prepareTimeout;

    // this.handler is the plugin thread's handler, while the parameter named handler belongs to
    // the listener.
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        // The update manager is started before the timeout is armed, and both steps run on the
        // JsPlugin thread.
        updateManager.prepare(plugName);
        JsPlugin.this.handler.postDelayed(preparationTimeoutAction, timeout);
      }
    });
  }

  @Override
  public void registerQoeManager(QoEManager qoeManager) {
    super.registerQoeManager(qoeManager);
    if (qoeManager != null) {
      if (authenticationSession != null) {
        qoeManager.setAuthToken(authenticationSession.getToken());
      }
    }
  }

  @Override
  public void renewAuthentication() {
    // Renews only when the session reports that authentication is needed.
    if (authenticationSession.needsAuthentication()) {
      authenticationSession.renewAuthentication();
    }
  }

  @Override
  public void requestPluginScriptUpdate(NativePlugin.PluginUpdateInfo updateInfo) {
    // The update manager was built with this object as its listener, so the results come back
    // through the overridden listener methods above.
    updateManager.requestUpdate(updateInfo);
  }

  /**
   * Pairs an engine name with its own started HandlerThread and a ScriptHandler on that thread's
   * looper; onCloseSession and a failed open quit the thread.
   */
  private static class ScriptEngine {
    final String name;
    final HandlerThread thread;
    final ScriptHandler handler;

    public ScriptEngine(Context context, String name) {
      this.name = name;
      thread = new HandlerThread("ScriptHandler_" + name);
      thread.start();
      handler = new ScriptHandler(thread.getLooper(), context);
    }
  }

  /**
   * Routes QoE calls to the qoe engine. When a call throws PluginException, the error is reported
   * and the JavaPlugin's QoE plugin is called with the same arguments.
   */
  public class QoePluginBridge implements NativePlugin.QOEPlugin {
    private final NativePlugin.QOEPlugin fallback;

    QoePluginBridge() {
      fallback = fallbackPlugin.getQOEPlugin();
    }

    @Override
    public void deleteCachedScript() {
        scriptStore.remove2(qoe);
    }

    @Override
    public void onConfiguration(NativePlugin.QOEPlugin.QOEConfig qoeConfig) throws PluginException {
      Gson gson = new Gson();
      String json = gson.toJson(qoeConfig);
      try {
        String feedback = scriptHandler(qoe).callStringMethod(
                "_mp_qoeplugin_onConfiguration", new Object[]{json});
        QOEConfig config = (QOEConfig) fromJsonWrapper(gson, feedback, QOEConfig.class);
        qoeConfig.interval = config.interval;
      } catch (PluginException e) {
        notifyPluginError(e);
        // Should we reset qoeConfig to original value upon failure?
        fallback.onConfiguration(qoeConfig);
      }
    }

    @Override
    public void onQOEEvent(String downloadReportMessage, Map<String, Object> properties) throws PluginException {
      MediaLog.v(TAG, "QOE Report: " + downloadReportMessage);
      try {
        JSONObject propertiesJson = new JSONObject();
        for (String key : properties.keySet()) {
          try {
            propertiesJson.put(key, properties.get(key));
          } catch (Exception ignore) {
            //ignored
          }
        }
        scriptHandler(qoe).callVoidMethod("_mp_qoeplugin_onQOEEvent", new Object[] {downloadReportMessage, propertiesJson.toString()});
      } catch (PluginException e) {
        notifyPluginError(e);
        fallback.onQOEEvent(downloadReportMessage, properties);
      }
    }

    @Override
    public void provideQOEResponse(String response) {
      MediaLog.v(TAG, "QOE response: " + response);
      try {
        JSONObject jsonResponse = new JSONObject(response);

        // alert handling.
        if (!jsonResponse.isNull("alert")) {
          JSONObject jsonObject = (JSONObject) jsonResponse.get("alert");
          notifyQoEAlert(jsonObject.toString());
        }

        // report interval update.
        if (!jsonResponse.isNull("reportInterval")) {
          int reportInterval = jsonResponse.optInt("reportInterval", -1);
          MediaLog.i(TAG, "updating reportInterval=" + reportInterval);
          updateQoEEnvironment(reportInterval);
        }

        // plugins to be upgraded.
        if (!jsonResponse.isNull("plugins")) {
          JSONArray jsonArray = jsonResponse.getJSONArray("plugins");
          if (jsonArray.length() > 0) {
            Gson gson = new Gson();
            NativePlugin.PluginUpdateInfo.Item[] items = new NativePlugin.PluginUpdateInfo.Item[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); ++i) {
              JSONObject jsonItem = jsonArray.getJSONObject(i);
              // An item that fails to parse aborts the whole update request through the
              // PluginException catch.
              items[i] = (NativePlugin.PluginUpdateInfo.Item) fromJsonWrapper(gson, jsonItem.toString(), NativePlugin.PluginUpdateInfo.Item.class);
            }
            NativePlugin.PluginUpdateInfo updateInfo = new NativePlugin.PluginUpdateInfo(items);
            notifyScriptUpdateRequest(updateInfo);
          }
        } else {
          MediaLog.d(TAG, "No items in the plugins element");
        }
      } catch (JSONException e) {
        MediaLog.e(TAG, "error in provideQOEResponse", e);
        notifyPluginError(new PluginException("json error " + e, e));
      } catch (PluginException e) {
        notifyPluginError(e);
      }
    }

    @Override
    public void requestShowAlert(NativePlugin.QOEHighlyCriticalInfo info, NativePlugin.QOEViewInfo viewInfo, String resourceRequest) {
      MediaLog.v(TAG, "QOE highly critical information");
      notifyPreAlert(info, viewInfo, resourceRequest);
    }
  }

  /**
   * Calls DRM hooks in the base engine. setKeyResponse completes a key request by calling the
   * player's callback and is reached from the script through PluginCallbackInvoker.
   */
  public class DrmPluginBridge implements NativePlugin.DRMPlugin {
    private final NativePlugin.DRMPlugin fallback;
    private Callback callback = null;

    private DrmPluginBridge() {
      fallback = fallbackPlugin.getDrmPlugin();
    }

    /**
     * serializeNulls writes null fields as JSON null instead of leaving them out, as the plain
     * Gson instances elsewhere do, so the script sees every key request field.
     */
    private String serializeKeyRequest(KeyRequest keyRequest) {
      Gson gson = new GsonBuilder().serializeNulls().create();
      return gson.toJson(keyRequest);
    }

    @Override
    public void deleteCachedScript() {
        scriptStore.remove2("drm");
    }

    @Override
    public void onKeyRequest(int sessionId, KeyRequest keyRequest, ContentProtection contentProtection) throws PluginException {
      try {
        Gson gson = new Gson();
        String serializedKeyRequest = serializeKeyRequest(keyRequest);
        String serializedContentProtection = gson.toJson(contentProtection);
        scriptHandler(base).callVoidMethod(
            "_mp_drmplugin_onKeyRequest", new Object[]{sessionId, serializedKeyRequest, serializedContentProtection});
      } catch (PluginException e) {
        notifyPluginError(e);
        fallback.onKeyRequest(sessionId, keyRequest, contentProtection);
      }
    }

    @Override
    public ContentProtection onKeyRequired(ContentProtection[] contentProtections) throws PluginException {
      try {
        Gson gson = new Gson();
        String json = gson.toJson(contentProtections);
        String resultJson = scriptHandler(base).callStringMethod("_mp_drmplugin_onKeyRequired", new Object[] {json});
        if (resultJson == null) {
          MediaLog.w(TAG, "onKeyRequired returned null");
          return null;
        }
        return (ContentProtection) fromJsonWrapper(gson, resultJson, ContentProtection.class);
      } catch (PluginException e) {
        notifyPluginError(e);
        return fallback.onKeyRequired(contentProtections);
      }
    }

    @Override
    public void onKeyResult(int sessionId, KeyResult keyResult) throws PluginException {
      try {
        Gson gson = new Gson();
        String json = gson.toJson(keyResult);
        scriptHandler(base).callVoidMethod("_mp_drmplugin_onKeyResult", new Object[] { sessionId, json });
      } catch (PluginException e) {
        notifyPluginError(e);
        fallback.onKeyResult(sessionId, keyResult);
      }
    }

    @Override
    public void setCallback(Callback callback) {
      this.callback = callback;
      fallback.setCallback(callback);
    }

    @Override
    public void setKeyResponse(int sessionId, KeyResponse keyResponse) throws PluginException {
      // An errorCode of 0 means success and delivers message; any other code goes to onKeyError
      // with that code and errorMessage.
      if (keyResponse.errorCode == 0) {
        callback.onKeyResponse(sessionId, keyResponse.message);
      } else {
        callback.onKeyError(sessionId, keyResponse.errorCode, keyResponse.errorMessage);
      }
    }
  }

  /**
   * Runs the network hooks in the base engine. The request hooks return the request as the script
   * changed it, and when the call fails, returns invalid JSON or yields null, the fallback gets
   * the original request.
   */
  public class NetworkPluginBridge implements NativePlugin.NetworkPlugin {
    final NativePlugin.NetworkPlugin fallback;

    NetworkPluginBridge() {
      fallback = fallbackPlugin.getNetworkPlugin();
    }

    @Override
    public void deleteCachedScript() {
        scriptStore.remove2("network");
    }

    @Override
    public NativePlugin.NetworkPlugin.Request onFragmentRequest(NativePlugin.NetworkPlugin.Request request, String mediaType) throws PluginException {
      try{
      Gson gson = new Gson();
      String json = gson.toJson(request);
      String feedback = scriptHandler(base).callStringMethod(
          "_mp_networkplugin_onFragmentRequest", new Object[]{json, mediaType});

      NativePlugin.NetworkPlugin.Request hackedRequest = (NativePlugin.NetworkPlugin.Request) fromJsonWrapper(gson, feedback, NativePlugin.NetworkPlugin.Request.class);
      // A null parse result is turned into a PluginException, so it falls back like any other
      // failure.
      if (hackedRequest == null) {
        throw new PluginException("response is null");
      }
      return hackedRequest;
      } catch (PluginException e) {
        notifyPluginError(e);
        return fallback.onFragmentRequest(request, mediaType);
      }
    }

    @Override
    public void onFragmentResponse(NativePlugin.NetworkPlugin.Response response, String mediaType) throws PluginException {
      try {
        Gson gson = new Gson();
        String json = gson.toJson(response);
        scriptHandler(base).callVoidMethod(
                "_mp_networkplugin_onFragmentResponse", new Object[]{json, mediaType});
      } catch (PluginException e) {
        notifyPluginError(e);
        fallback.onFragmentResponse(response, mediaType);
      }
    }

    @Override
    public NativePlugin.NetworkPlugin.Request onManifestRequest(NativePlugin.NetworkPlugin.Request request) throws PluginException {
      try {
        Gson gson = new Gson();
        String json = gson.toJson(request);
        String feedback = scriptHandler(base).callStringMethod(
                "_mp_networkplugin_onManifestRequest", new Object[]{json});

        NativePlugin.NetworkPlugin.Request hackedRequest = (NativePlugin.NetworkPlugin.Request) fromJsonWrapper(gson, feedback, NativePlugin.NetworkPlugin.Request.class);
        if (hackedRequest == null) {
          throw new PluginException("response is null");
        }
        return hackedRequest;
      } catch (PluginException e) {
        notifyPluginError(e);
        return fallback.onManifestRequest(request);
      }
    }

    @Override
    public void onManifestResponse(final NativePlugin.NetworkPlugin.Response response) throws PluginException {
      try {
        Gson gson = new Gson();
        String json = gson.toJson(response);
        scriptHandler(base).callVoidMethod("_mp_networkplugin_onManifestResponse", new Object[]{json});
      } catch (PluginException e) {
        notifyPluginError(e);
        fallback.onManifestResponse(response);
      }
    }
  }

  public class AdaptivePluginBridge implements NativePlugin.AdaptivePlugin {
    public AdaptiveStreamingConfiguration configuration;
    /**
     * Read when this bridge is constructed, so it is the fallback plugin's adaptive plugin at the
     * time applyScriptSpecificConfigs made the bridge.
     */
    private final NativePlugin.AdaptivePlugin fallback = fallbackPlugin.getAdaptivePlugin();

    public AdaptivePluginBridge() {
      configuration = new AdaptiveStreamingConfiguration();
    }

    @Override
    public void deleteCachedScript() {
        scriptStore.remove2("adaptivestreaming");
    }

    @Override
    public int determineNextRepresentation(NativePlugin.AdaptivePlugin.Stream stream, NativePlugin.AdaptivePlugin.Representation[] representations, int lastRepresentationIndex, int estimatedBandwidth, long cachedDuration) throws PluginException {
      Gson gson = new Gson();
      Object[] fargs = new Object[]{
          gson.toJson(stream),
          gson.toJson(representations),
          lastRepresentationIndex,
          estimatedBandwidth,
          cachedDuration
     };
      try {
        return scriptHandler(base).callIntMethod("_mp_adaptivestreamingplugin_determineNextRepresentation", fargs);
      } catch (PluginException e) {
        notifyPluginError(e);
        return fallback.determineNextRepresentation(stream, representations, lastRepresentationIndex, estimatedBandwidth, cachedDuration);
      }
    }

    @Override
    public int estimateBandwidth(NativePlugin.AdaptivePlugin.BandwidthEstimationSample[] samples, long totalBytesTransferred) throws PluginException {
      try {
        Gson gson = new Gson();
        String json = gson.toJson(samples);
        return scriptHandler(base).callIntMethod(
                "_mp_adaptivestreamingplugin_estimateBandwidth", new Object[]{json, totalBytesTransferred});
      } catch (PluginException e) {
        notifyPluginError(e);
        return fallback.estimateBandwidth(samples, totalBytesTransferred);
      }
    }

    @Override
    public AdaptiveStreamingConfiguration getConfiguration() {
      return this.configuration;
    }

    @Override
    public AdaptiveStreamingConfiguration onConfiguration(NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration configuration) throws PluginException {
      try {
        Gson gson = new Gson();
        String json = gson.toJson(configuration);
        String feedback = scriptHandler(base).callStringMethod(
                "_mp_adaptivestreamingplugin_onConfiguration", new Object[]{json});
        return (AdaptiveStreamingConfiguration) fromJsonWrapper(gson, feedback, AdaptiveStreamingConfiguration.class);
      } catch (PluginException e) {
        notifyPluginError(e);
        fallback.onConfiguration(configuration);
        return configuration;
      }
    }

    @Override
    public void setConfiguration(AdaptiveStreamingConfiguration config) {
        this.configuration = config;
    }
  }

  /**
   * Its three methods match the three __plugin_callbacks calls in plugin_footer. They turn the
   * script's JSON into objects and hand them to qoePlugin or drmPlugin, which must already exist.
   */
  public class PluginCallbackInvoker implements PluginMethodInvocation {
    public PluginCallbackInvoker() {
    }

    @Override
    public void invokeProvideQOEResponseMethod(String response) throws PluginException {
      // Parsing and dispatch of the response happen in QoePluginBridge.provideQOEResponse.
      qoePlugin.provideQOEResponse(response);
    }

    @Override
    public void invokeRequestShowAlertMethod(String alertInfoJson, String viewInfoJson, String resourceJson) {
      try {
        Gson gson = new Gson();
        NativePlugin.QOEHighlyCriticalInfo qoeHighlyCriticalInfo = (NativePlugin.QOEHighlyCriticalInfo) fromJsonWrapper(gson, alertInfoJson, NativePlugin.QOEHighlyCriticalInfo.class);
        GsonBuilder builder = new GsonBuilder();
        Gson viewInfoGson = builder.registerTypeAdapter(NativePlugin.QOEViewInfo.class, new NativePlugin.QOEViewInfo.ViewInfoAdapter()).create();
        NativePlugin.QOEViewInfo qoeViewInfo = (NativePlugin.QOEViewInfo) fromJsonWrapper(viewInfoGson, viewInfoJson, NativePlugin.QOEViewInfo.class);
        if (qoeViewInfo == null) {
          qoeViewInfo = NativePlugin.QOEViewInfo.DEFAULT_VIEW_INFO;
        }
        qoePlugin.requestShowAlert(qoeHighlyCriticalInfo, qoeViewInfo, resourceJson);
      } catch (PluginException e) {
        notifyPluginError(e);
      }
    }

    @Override
    public void invokeSetKeyResponseMethod(int sessionId, String keyResponseJson) throws PluginException {
      Gson gson = new Gson();
      try {
        NativePlugin.DRMPlugin.KeyResponse keyResponse = (NativePlugin.DRMPlugin.KeyResponse) fromJsonWrapper(gson, keyResponseJson, NativePlugin.DRMPlugin.KeyResponse.class);
        drmPlugin.setKeyResponse(sessionId, keyResponse);
      } catch (PluginException e) {
        notifyPluginError(e);
      }
    }
  }


}
