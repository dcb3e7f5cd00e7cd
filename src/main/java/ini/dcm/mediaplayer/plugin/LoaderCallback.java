/*
 * Base for ExoPlayer Loader callbacks that load a parsed String; subclasses supply
 * onLoadCompleted. A cancellation is logged as info with sourceName, and a load error is logged
 * with sourceName and its exception.
 */
package ini.dcm.mediaplayer.plugin;

import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;

/**
 * Callback-Implementierung für das Lesen der Plugin-Inhalte mit einem Loader-Objekt.
 */
abstract class LoaderCallback implements Loader.Callback<ParsingLoadable<String>> {
    protected final PluginLogger listener;
    protected final String sourceName;

    protected LoaderCallback(PluginLogger listener, String sourceName) {
        this.listener = listener;
        this.sourceName = sourceName;
    }

    @Override
    public final void onLoadCanceled(ParsingLoadable<String> loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        listener.logInfo(sourceName);
    }

    @Override
    public Loader.LoadErrorAction onLoadError(ParsingLoadable<String> loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
        listener.logError(sourceName, error);

        // DONT_RETRY stops the Loader from retrying, so each error ends the load once it is
        // logged.
        return Loader.DONT_RETRY;
    }
}
