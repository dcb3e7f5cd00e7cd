/*
 * Fetches a JSON plug-in set-up, turns it into a PluginInitializationMessage, and collects each
 * plug-in's script from the ContentCache or by download into a ScriptSource list; later it applies
 * the script updates a QoE server names. Public calls post to a Handler on the given looper. Every
 * download goes through one ExoPlayer Loader, so at most one runs at a time, and downloads
 * requested while it is busy wait in pendingDownloads. The work after a download is a Step:
 * preparation chains loadScripts and update chains updateNext, each taking the next entry from a
 * shared list, so the lists shrink as downloads finish. Results go to PreparationCallback and
 * ScriptUpdateListener.
 */
package ini.dcm.mediaplayer.plugin;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.MediaLog;
import ini.dcm.mediaplayer.ibis.js.ScriptHandler;
import ini.dcm.mediaplayer.plugin.PluginScripts.ScriptSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a JsPlugin's scripts. prepare(url) reads the plug-in set-up, a JSON document at url:
 * <pre>
 * {"authentication": {"provider": authUrl, "encryptedKeyProvider": user},
 *  "plugins": [{"name": "qoe", "version": "1.0", "url": scriptUrl, "param": {...}}, ...]}
 * </pre>
 * It hands the authentication info to the callback, then takes each plug-in's script from the
 * ContentCache when the cached version is the one named, else downloads and caches it.
 * requestUpdate downloads the newer scripts a QoE server names and loads them into the session.
 * All work runs on the looper given to the constructor, one download at a time.
 */
public class PluginUpdateManager implements PluginLogger {
    private static final String TAG = "Neo.PluginUpdateManager";

    /** Receives the scripts and the results of script updates. */
    public interface ScriptUpdateListener extends ScriptHandler.ScriptListener {
        void onScripts(List<ScriptSource> scripts) throws PluginException;

        /** Loads an updated script into the running session; false when it has no use for it. */
        boolean onUpdatedScript(String scriptName, String content) throws PluginException;

        void onScriptUpdateResult(String scriptName, boolean result);

        /**
         * Called at most once per requestUpdate, after the last item, and only when at least one
         * script was accepted. The set holds their names in the order they were applied.
         */
        void onScriptUpdateDone(Set<String> scriptNames) throws PluginException;

        @Override
        default void onScriptEvaluationSuccess(ScriptSource script) {
            MediaLog.d(TAG, "script evaluated: " + script.name + " " + script.version);
        }

        @Override
        default void onScriptEvaluationFailure(ScriptSource script, Exception error) {
            MediaLog.w(TAG, "script evaluation failed: " + script.name + " " + script.version, error);
        }
    }

    /** Receives the outcome of prepare(). */
    public interface PreparationCallback {
        /**
         * Receives encryptedKeyProvider first and provider second. It is called after the plug-in
         * list has parsed and before any script is loaded.
         */
        void onAuthenticationInfo(String encryptedKeyProvider, String provider);

        void onAuthenticationInfoFailure(PluginException e);

        /** @param updated true when a script was downloaded rather than taken from the cache. */
        void onPrepared(boolean updated, PluginInitializationMessage pluginInitMessage);

        void onPreparationFailed(Exception e);
    }

    private final ContentCache cache;
    private final ScriptUpdateListener listener;
    private final PreparationCallback callback;
    private final Handler handler;
    /**
     * A Loader runs one load at a time; download checks isLoading and queues any further requests.
     */
    private final Loader loader = new Loader("PluginUpdateManager");
    /** Downloads asked for while the loader was busy, started in order once it is free. */
    private final List<Runnable> pendingDownloads = new ArrayList<>();
    /** The scripts of the last preparation, with updates applied. */
    private final List<ScriptSource> scripts = new ArrayList<>();

    /**
     * Loader calls back on the thread that started the load, and every start happens on this
     * handler. So the steps, pendingDownloads and the entry lists are all used on the looper's
     * thread. scripts is also read through getScripts from other threads, which is why it is
     * locked.
     */
    public PluginUpdateManager(ContentCache cache, ScriptUpdateListener listener, PreparationCallback callback, Looper looper) {
        this.cache = cache;
        this.listener = listener;
        this.callback = callback;
        this.handler = new Handler(looper);
    }

    /**
     * Returns a copy, so a caller can iterate it while updates replace entries.
     */
    public synchronized List<ScriptSource> getScripts() {
        return new ArrayList<>(scripts);
    }

    /** Stops a download in progress; its steps do not go on. */
    public void cancel() {
        // Posted like the other calls, so it takes effect only after the work already queued on
        // the looper has run.
        handler.post(() -> {
            if (loader.isLoading()) {
                loader.cancelLoading();
            }
        });
    }

    public void prepare(final String url) {
        // The set-up document goes through the same queued download as the scripts. If fetching it
        // fails, only onPreparationFailed is called.
        handler.post(() -> download(url, "plugin.init", new Step() {
            @Override
            void onContent(String content) {
                onInitMessage(content);
            }

            @Override
            void onFailure(IOException error) {
                callback.onPreparationFailed(error);
            }
        }));
    }

    private void onInitMessage(String content) {
        final PluginInitializationMessage message = new PluginInitializationMessage();
        final List<String[]> entries = new ArrayList<>();
        // Parsing comes before any callback. A plug-in entry without name or version throws
        // JSONException, which fails the preparation before authentication is reported.
        try {
            JSONObject json = new JSONObject(content);
            JSONArray plugins = json.getJSONArray("plugins");
            for (int i = 0; i < plugins.length(); i++) {
                JSONObject item = plugins.getJSONObject(i);
                PluginInitializationMessage.Plugin plugin = new PluginInitializationMessage.Plugin();
                plugin.name = item.getString("name");
                plugin.version = item.getString("version");
                plugin.param = parseParam(plugin.name, item.optJSONObject("param"));
                // A repeated name replaces the earlier Plugin in the map but keeps the first
                // position. entries gets both, so that script is loaded twice and addScript keeps
                // the later one.
                message.plugins.put(plugin.name, plugin);
                // optString with a null default leaves the url null when it is absent. This
                // matters only when the cache cannot supply that version; download then fails the
                // preparation with "no URL".
                entries.add(new String[] {plugin.name, plugin.version, item.optString("url", null)});
            }
            JSONObject authentication = json.optJSONObject("authentication");
            // A missing authentication object is reported but does not stop preparation. An object
            // that lacks either key throws, and that does stop it.
            if (authentication == null) {
                callback.onAuthenticationInfoFailure(new PluginException("no authentication info"));
            } else {
                callback.onAuthenticationInfo(authentication.getString("encryptedKeyProvider"), authentication.getString("provider"));
            }
        } catch (JSONException e) {
            callback.onPreparationFailed(new PluginException("invalid plug-in set-up", e));
            return;
        }
        // Cleared only after parsing succeeds, so a bad set-up leaves the previous scripts in
        // place.
        synchronized (this) {
            scripts.clear();
        }
        loadScripts(entries, message, false);
    }

    /** The param object of a plug-in kind; null for a kind not known. */
    private static Object parseParam(String name, JSONObject param) throws JSONException {
        // A missing param is treated as an empty object, so every kind gets its defaults. For
        // example, qoe with no values becomes serverUrl null, useCache false and maxRetries 10.
        JSONObject values = param != null ? param : new JSONObject();
        switch (name) {
            case "qoe": {
                PluginInitializationMessage.Plugin.QoeConfig config = new PluginInitializationMessage.Plugin.QoeConfig();
                config.serverUrl = values.optString("serverUrl", null);
                config.useCache = values.optBoolean("useCache", false);
                config.maxRetries = values.optInt("maxRetries", 10);
                return config;
            }
            case "drm": {
                PluginInitializationMessage.Plugin.DrmConfig config = new PluginInitializationMessage.Plugin.DrmConfig();
                config.systems = new ArrayList<>();
                JSONArray systems = values.optJSONArray("systems");
                // A missing systems array gives an empty list. Each element must have uuid and
                // priority, or the JSONException fails the whole preparation.
                for (int i = 0; systems != null && i < systems.length(); i++) {
                    PluginInitializationMessage.Plugin.DrmConfig.ProtectionSystem system = new PluginInitializationMessage.Plugin.DrmConfig.ProtectionSystem();
                    system.uuid = systems.getJSONObject(i).getString("uuid");
                    system.priority = systems.getJSONObject(i).getInt("priority");
                    config.systems.add(system);
                }
                return config;
            }
            case "adaptivestreaming":
                return new PluginInitializationMessage.Plugin.AdaptiveConfig();
            case "network":
                return new PluginInitializationMessage.Plugin.NetworkConfig();
            default:
                // An unknown kind still keeps its entry and its script; only its param is null.
                return null;
        }
    }

    /** Takes the scripts in order, each from the cache or its URL, then reports the preparation. */
    private void loadScripts(final List<String[]> entries, final PluginInitializationMessage message, final boolean updated) {
        // entries is consumed from the front and shared with the download steps. Cached entries
        // are handled in this loop; at the first entry that needs a download the method returns,
        // and the step calls it again with the rest. Example: set-up qoe 1.0 and drm 2.0, cache
        // holding qoe 1.0 and drm 1.9. qoe comes from the cache, drm is downloaded, and the step
        // calls back with an empty list and updated true, giving onPrepared(true, message). With
        // both cached it ends with updated false.
        while (!entries.isEmpty()) {
            final String[] entry = entries.remove(0);
            final String name = entry[0];
            final String version = entry[1];
            ContentCache.CacheEntry cached = cache.get(name);
            // A cached entry counts only when its version string equals the set-up's exactly. Any
            // other string, higher or lower, causes a download.
            if (cached != null && cached.version.equals(version)) {
                logDetail(name, "version " + version + " from the cache");
                addScript(new ScriptSource(name, version, false, cached.content));
                continue;
            }
            download(entry[2], name, new Step() {
                @Override
                void onContent(String content) {
                    // Cached before it is added to the list, with the current time in
                    // milliseconds, as text, stored beside the version.
                    cache.put(name, new ContentCache.CacheEntry(version, Long.toString(System.currentTimeMillis()), content));
                    addScript(new ScriptSource(name, version, true, content));
                    loadScripts(entries, message, true);
                }

                @Override
                void onFailure(IOException error) {
                    // A failed download ends preparation here: the remaining entries are dropped
                    // and onPrepared is not called.
                    callback.onPreparationFailed(error);
                }
            });
            return;
        }
        callback.onPrepared(updated, message);
    }

    /** Replaces the script of the same name, or adds it. */
    private synchronized void addScript(ScriptSource script) {
        // Matching by name keeps each script in the list once, and a replacement takes the old
        // script's position.
        for (int i = 0; i < scripts.size(); i++) {
            if (scripts.get(i).name.equals(script.name)) {
                scripts.set(i, script);
                return;
            }
        }
        scripts.add(script);
    }

    /** Downloads each item whose version differs from the script in use, one after another. */
    public void requestUpdate(final NativePlugin.PluginUpdateInfo updateInfo) {
        // Only the list is copied; the Item objects are shared with the caller's PluginUpdateInfo.
        final List<NativePlugin.PluginUpdateInfo.Item> items = new ArrayList<>();
        for (NativePlugin.PluginUpdateInfo.Item item : updateInfo.items) {
            items.add(item);
        }
        // Each request gets a fresh LinkedHashSet that collects accepted names in order; a name
        // accepted twice is listed once.
        handler.post(() -> updateNext(items, new LinkedHashSet<String>()));
    }

    private void updateNext(final List<NativePlugin.PluginUpdateInfo.Item> items, final Set<String> updatedNames) {
        while (!items.isEmpty()) {
            final NativePlugin.PluginUpdateInfo.Item item = items.remove(0);
            ContentCache.CacheEntry cached = cache.get(item.name);
            // The check is against the cache, not the scripts list. An item naming the cached
            // version is skipped without any result being reported to the listener.
            if (cached != null && cached.version.equals(item.version)) {
                logDetail(item.name, "version " + item.version + " already in use");
                continue;
            }
            download(item.url, item.name, new Step() {
                @Override
                void onContent(String content) {
                    boolean result;
                    try {
                        // The script is stored only when the listener accepts it. A false return
                        // or a PluginException leaves the cache and scripts unchanged, so a later
                        // request for the same version tries again.
                        result = listener.onUpdatedScript(item.name, content);
                    } catch (PluginException e) {
                        logError(item.name, e);
                        result = false;
                    }
                    if (result) {
                        cache.put(item.name, new ContentCache.CacheEntry(item.version, Long.toString(System.currentTimeMillis()), content));
                        addScript(new ScriptSource(item.name, item.version, true, content));
                        updatedNames.add(item.name);
                    }
                    // Each downloaded item, and each failed one, gets one result call before the
                    // next item starts.
                    listener.onScriptUpdateResult(item.name, result);
                    updateNext(items, updatedNames);
                }

                @Override
                void onFailure(IOException error) {
                    listener.onScriptUpdateResult(item.name, false);
                    updateNext(items, updatedNames);
                }
            });
            return;
        }
        // If nothing was accepted, including when every item was skipped or the list was empty,
        // onScriptUpdateDone is not called.
        if (!updatedNames.isEmpty()) {
            try {
                listener.onScriptUpdateDone(updatedNames);
            } catch (PluginException e) {
                logError("onScriptUpdateDone", e);
            }
        }
    }

    private void download(String url, String sourceName, Step step) {
        // A null URL fails through the same Step as a network error, without touching the loader.
        if (url == null) {
            step.onFailure(new IOException("no URL for " + sourceName));
            return;
        }
        if (loader.isLoading()) {
            // The queued runnable calls download again later with the same url, name and step. It
            // re-checks the loader then, so queued downloads keep their order.
            pendingDownloads.add(() -> download(url, sourceName, step));
            return;
        }
        logEvent(sourceName, "GET " + url);
        // A new HTTP data source is made for each download. The parser reads the whole body and
        // decodes it as UTF-8 text.
        ParsingLoadable<String> loadable = new ParsingLoadable<>(new DefaultHttpDataSource.Factory().createDataSource(),
                Uri.parse(url), 0, (uri, in) -> Util.fromUtf8Bytes(Util.toByteArray(in)));
        loader.startLoading(loadable, new StepCallback(sourceName, step), 0);
    }

    private void startPendingDownload() {
        // Starts at most one queued download. If the step that just ran already started one, the
        // loader is busy and the queue waits for that download to finish.
        if (!loader.isLoading() && !pendingDownloads.isEmpty()) {
            pendingDownloads.remove(0).run();
        }
    }

    /** What follows a download. */
    private abstract static class Step {
        abstract void onContent(String content);

        abstract void onFailure(IOException error);
    }

    private class StepCallback extends LoaderCallback {
        private final Step step;

        StepCallback(String sourceName, Step step) {
            super(PluginUpdateManager.this, sourceName);
            this.step = step;
        }

        @Override
        public void onLoadCompleted(ParsingLoadable<String> loadable, long elapsedRealtimeMs, long loadDurationMs) {
            // The step runs before the queue is served, so a step that chains its next download
            // goes ahead of downloads queued earlier.
            step.onContent(loadable.getResult());
            startPendingDownload();
        }

        @Override
        public Loader.LoadErrorAction onLoadError(ParsingLoadable<String> loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
            // The base callback chooses the action returned to the loader. The step is told of the
            // failure on every call here, whatever that action is.
            Loader.LoadErrorAction action = super.onLoadError(loadable, elapsedRealtimeMs, loadDurationMs, error, errorCount);
            step.onFailure(error);
            startPendingDownload();
            return action;
        }
    }

    @Override
    public void logInfo(String message) {
        MediaLog.i(TAG, message);
    }

    @Override
    public void logError(String functionName, Exception e) {
        MediaLog.e(TAG, functionName + " failed", e);
    }

    @Override
    public void logEvent(String functionName, String description) {
        MediaLog.d(TAG, functionName + ": " + description);
    }

    @Override
    public void logWarning(String message) {
        MediaLog.w(TAG, message);
    }

    @Override
    public void logDetail(String functionName, String description) {
        // logDetail logs at verbose level, logEvent at debug, logInfo at info, logWarning at warn
        // and logError at error, all under this class's tag.
        MediaLog.v(TAG, functionName + ": " + description);
    }
}
