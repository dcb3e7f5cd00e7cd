/*
 * Prepares playback of a URL in three steps: an optional plugin may rewrite the URL, headers and
 * byte range, a DataSpec is built from the result, and a FormatSniffer runs on it. The builder is
 * its own SniffCallback, so sniff results come back to onSniffDone or onSniffError and are
 * forwarded to the player's callback. The sniffer field is set while a sniff is in flight and
 * cleared when it finishes, fails or is cancelled.
 */
package ini.dcm.mediaplayer.ibis;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.plugin.PluginUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IbisMediaSourceBuilder implements IbisPlayer.MediaSourceBuilder, FormatSniffer.SniffCallback {
    private final Context context;
    private final String url;
    private final Map<String, List<String>> headers;
    private IbisPlayer.MediaSourceBuilder.Callback callback;
    private FormatSniffer sniffer;
    private final Handler handler;
    private final Plugin plugin;

    public IbisMediaSourceBuilder(Context context,
                                  String url,
                                  Map<String, List<String>> headers,
                                  IbisPlayer.MediaSourceBuilder.Callback callback,
                                  Handler handler,
                                  Plugin plugin) {
        this.context = context;
        this.url = url;
        // A null header map becomes an empty one, so the plugin response and joinValues always get
        // a map.
        this.headers = headers == null ? new HashMap<>() : headers;
        this.callback = callback;
        this.handler = handler;
        this.plugin = plugin;
    }

    private void notifyError(Exception ex) {
        if (callback != null) {
            callback.onMediaSourceBuildError(ex);
        }
    }

    /* FormatSniffer.SniffCallback.onSniffError */
    @Override
    public void onSniffError(Exception ex) {
        sniffer = null;
        notifyError(ex);
    }

    /* FormatSniffer.SniffCallback.onSniffDone */
    @Override
    public void onSniffDone(String mimeType, SniffedManifest loadEventInfo,
            Plugin.HttpRequest pluginInfo, boolean cacheable) {
        // The plugin receives the sniff request only for cacheable results, and a failure there is
        // reported without stopping the done callback.
        if (plugin != null && cacheable) {
            try {
                plugin.sendHttpRequest(pluginInfo);
            } catch (Plugin.Exception ex) {
                plugin.reportError(ex);
            }
        }

        if (callback != null) {
            callback.onMediaSourceBuildDone(mimeType, loadEventInfo, pluginInfo);
        }

        sniffer = null;
    }

    @Override
    public void buildMediaSource(IbisPlayer player, DataSource.Factory dataSourceFactory) {
        final String requestUrl;
        final Map<String, List<String>> requestHeaders;
        int startPosition = -1;
        int endPosition = -1;

        if (plugin != null) {
            try {
                // A Plugin.Exception here or from sendRequest below is reported, and the build
                // carries on.
                plugin.setCallback(plugin.swapCallback(plugin.getCallback()));
            } catch (Plugin.Exception ex) {
                plugin.reportError(ex);
            }

            // The starting response carries the original URL and headers, with -1 for both
            // positions to mean no byte range.
            Plugin.HttpResponse response = new Plugin.HttpResponse(
                    url, PluginUtil.toHeaderList(headers), -1L, -1L);
            try {
                // If sendRequest throws, response keeps its starting values, so the unmodified URL
                // and headers are used.
                response = plugin.sendRequest(response);
                PluginUtil.normalizeResponse(response);
            } catch (Plugin.Exception ex) {
                plugin.reportError(ex);
            }
            requestUrl = response.url;
            requestHeaders = PluginUtil.toHeaderMap(response.responseHeaders);
            if (response.startPosition != -1) {
                startPosition = (int)response.startPosition;
            }
            if (response.endPosition != -1) {
                endPosition = (int)response.endPosition;
            }
        } else {
            requestUrl = url;
            requestHeaders = headers;
        }

        DataSource dataSource = dataSourceFactory.createDataSource();

        DataSpec dataSpec =
                new DataSpec(Uri.parse(requestUrl));
        DataSpec dataSpecFinal = dataSpec.buildUpon()
                .setHttpMethod(1)
                .setUri(dataSpec.uri)
                .setHttpRequestHeaders(PluginUtil.joinValues(requestHeaders))
                .build();
        // A range is applied only when the plugin set a position. The end position becomes the
        // DataSpec length, and a side left at -1 keeps the DataSpec's own value; for example,
        // start 100 with end -1 gives position 100 and the default length.
        if (startPosition != -1 || endPosition != -1) {
            dataSpecFinal = dataSpecFinal.buildUpon()
                    .setPosition(startPosition != -1 ? startPosition : dataSpecFinal.position)
                    .setLength(endPosition != -1 ? endPosition : dataSpecFinal.length)
                    .build();
        }

        sniffer = new FormatSniffer(context, dataSource, dataSpecFinal);
        sniffer.sniff(this, handler);
    }

    @Override
    public void cancel() {
        if (sniffer != null) {
            sniffer.cancel();
            // Clearing the field makes a second cancel a no-op.
            sniffer = null;
        }
    }
}
