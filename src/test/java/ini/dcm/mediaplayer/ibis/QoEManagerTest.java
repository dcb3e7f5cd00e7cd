/*
 * Robolectric tests of QoEManager sending PlaybackStarted, PlaybackUpdated and PlaybackEnded
 * reports to a QoE plug-in through NativePluginAdapter, and of DeviceStatusMonitor's network-loss
 * report. QoePlugin records each event's JSON text and parameter map, or throws from configuration
 * and events when built to refuse. newManager gives every manager the same token, app info,
 * content URL, refreshed config, cleared seek and buffer state and one header. Events may arrive
 * off the test thread, so recording and counting are synchronized and waitFor polls, while errors
 * collects what the manager's error listener receives.
 */
package ini.dcm.mediaplayer.ibis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;


import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.MimeTypes;

import ini.dcm.mediaplayer.plugin.BaseNativePlugin;
import ini.dcm.mediaplayer.plugin.NativePlugin;
import ini.dcm.mediaplayer.plugin.NativePluginAdapter;
import ini.dcm.mediaplayer.plugin.PluginException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** QoEManager driven as IbisPlayer drives it, reporting through the plug-in adapter. */
@RunWith(RobolectricTestRunner.class)
public class QoEManagerTest {

    /** A plug-in whose QoE part records each event, or refuses configuration and events. */
    static class QoePlugin extends BaseNativePlugin implements NativePlugin.QOEPlugin {
        /**
         * Each event's JSON text in arrival order; params holds the info map given with the same
         * event at the same index.
         */
        final List<String> events = new ArrayList<>();
        final List<Map<String, Object>> params = new ArrayList<>();
        /**
         * When true, onConfiguration and onQOEEvent both throw, the latter only after recording
         * the event.
         */
        final boolean refuse;

        QoePlugin(boolean refuse) {
            super(new NativePlugin.SharedData(), new NativePlugin.Configuration());
            this.refuse = refuse;
            // The started report is checked for these values: userInfo at its top level and the
            // app name under appInfo.
            getConfiguration().set("plugin.qoe.userInfo", "user-1");
            getConfiguration().set("plugin.qoe.app.name", "Player");
            getConfiguration().set("plugin.qoe.app.version", "1.0");
        }

        @Override public void onConfiguration(QOEConfig config) throws PluginException {
            if (refuse) throw new PluginException("QoE refused");
            config.interval = 3600;
        }
        @Override public synchronized void onQOEEvent(String event, Map<String, Object> info) throws PluginException {
            events.add(event);
            params.add(info);
            // The event is recorded before the throw, so a refused event still counts toward
            // waitFor.
            if (refuse) throw new PluginException("QoE refused");
        }
        @Override public void provideQOEResponse(String response) {}
        @Override public void deleteCachedScript() {}
        @Override public void requestShowAlert(NativePlugin.QOEHighlyCriticalInfo a, NativePlugin.QOEViewInfo v, String m) {}
        @Override public NativePlugin.QOEPlugin getQOEPlugin() { return this; }
        @Override public NativePlugin.AdaptivePlugin getAdaptivePlugin() { return null; }
        @Override public NativePlugin.DRMPlugin getDrmPlugin() { return null; }
        @Override public NativePlugin.NetworkPlugin getNetworkPlugin() { return null; }
        @Override public void prepare(String url, Handler handler, NativePlugin.PreparationListener listener, long timeout) {}

        /**
         * Synchronized with onQOEEvent, so the polling thread sees the list's current size.
         */
        synchronized int count() { return events.size(); }
    }

    /**
     * Filled through errors::add, the error listener each manager is built with.
     */
    private final List<Exception> errors = new ArrayList<>();

    private QoEManager newManager(QoePlugin plugin) {
        Context context = RuntimeEnvironment.getApplication();
        // The handler runs on the main looper; the refusing test idles that looper before it
        // expects the configuration error in errors.
        QoEManager manager = new QoEManager(context, new NativePluginAdapter(plugin),
                QoEManager.QoEUtils.buildUserAgent("test-build"), new Handler(Looper.getMainLooper()),
                errors::add, new PlayerConfig());
        manager.setAuthToken("token-123456");
        manager.setAppInfo("Title", "content-7");
        manager.getData().setContentUrl("http://127.0.0.1/manifest.mpd");
        manager.refreshConfig();
        manager.getData().resetSeekAndBuffer();
        // This header becomes the first entry of the started report's configurations array.
        manager.getData().putHeader("ABR_ENABLED", "true");
        return manager;
    }

    private static void waitFor(QoePlugin plugin, int events) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (plugin.count() < events && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(events, plugin.count());
    }

    private static MediaChunk chunk(Format format, long startMs, long index) {
        // A fake chunk that is already loaded, running from startMs to startMs + 4000 ms, given in
        // microseconds, with the given chunk index; that 4000 ms span is the fragment duration the
        // update is checked for.
        return new MediaChunk(new ByteArrayDataSource(new byte[1]), new DataSpec(android.net.Uri.parse("http://127.0.0.1/seg" + index)),
                format, 0, null, startMs * 1000, (startMs + 4000) * 1000, index) {
            @Override public boolean isLoadCompleted() { return true; }
            @Override public void cancelLoad() {}
            @Override public void load() {}
        };
    }

    @Test
    public void playbackIsReportedWithScore() throws Exception {
        QoePlugin plugin = new QoePlugin(false);
        QoEManager manager = newManager(plugin);
        QoEData data = manager.getData();
        Format video = new Format.Builder().setId("v1").setSampleMimeType(MimeTypes.VIDEO_H264)
                .setCodecs("avc1.4d401f").setPeakBitrate(2000000).setWidth(1280).setHeight(720).build();
        Format audio = new Format.Builder().setId("a1").setSampleMimeType(MimeTypes.AUDIO_AAC)
                .setPeakBitrate(128000).setLanguage("ja").build();
        // The group ids "1" and "2" are the trackId values the fragments carry, and this order is
        // the order of the started report's tracks.
        QoEManager.QoEUtils.reportTracks(manager, new TrackGroupArray(new TrackGroup("1", video), new TrackGroup("2", audio)));

        // prepared, first frame
        data.setDuration(60000);
        data.startBufferTimer();
        data.startSeekTimer();
        // Sends the first event, PlaybackStarted, carrying the duration, the tracks and the values
        // set in newManager.
        manager.requestStart();
        waitFor(plugin, 1);
        // buffering, quality change, seek, dropped frames, fragments
        data.resetChunkWatch();
        data.flushChunkSample();
        // Two quality changes, at 0 and 2000, to 1000000 and 2000000; the update keeps them in
        // order, so qualityChanged index 1 holds 2000000.
        data.recordQualityChange(0, 1000000);
        data.recordQualityChange(2000, 2000000);
        data.recordSeek(4000);
        // recordSeek and startSeek(4000, 10000), closed by recordSeekEnd, give the update's
        // seekCompleted entry from 4000 to 10000 and a "seek" user event.
        data.startSeek(4000, 10000);
        data.resetChunkWatch();
        data.flushChunkSample();
        data.recordSeekEnd();
        // Five consecutive drops with render delays 0, 40 and 80; the update reports 5 consecutive
        // drops and a renderDelay of 80, the largest and last of the three.
        data.recordDroppedFrames(QoEManager.QoEUtils.nowSeconds(), 5, new long[] {0, 40, 80});
        long now = QoEManager.QoEUtils.now();
        // One video chunk and one audio chunk, both index 1 from 0 ms, become the update's two
        // fragments in this order.
        QoEManager.QoEUtils.reportChunk(manager, chunk(video, 0, 1), 10, 20, 100, 200, now, video);
        QoEManager.QoEUtils.reportChunk(manager, chunk(audio, 0, 1), 10, 20, 100, 200, now, audio);
        // end
        data.recordPlaybackEnd();
        // After recordPlaybackEnd, stopping yields the update and the ended report, three events
        // in all.
        manager.requestStopAndWait();
        waitFor(plugin, 3);

        JSONObject started = new JSONObject(plugin.events.get(0));
        assertEquals("PlaybackStarted", started.getString("event"));
        // The sessionId in the event's JSON must match the one in its parameter map; the auth
        // token is checked in the map.
        assertEquals(started.getLong("sessionId"), plugin.params.get(0).get("sessionId"));
        assertEquals("token-123456", plugin.params.get(0).get("authenticationToken"));
        assertEquals("http://127.0.0.1/manifest.mpd", started.getString("contentUrl"));
        assertEquals(60000, started.getLong("duration"));
        assertEquals("user-1", started.getString("userInfo"));
        assertEquals("Player", started.getJSONObject("appInfo").getString("name"));
        assertEquals("content-7", started.getJSONObject("contentInfo").getString("id"));
        assertEquals("ABR_ENABLED", started.getJSONArray("configurations").getJSONObject(0).getString("name"));
        JSONArray tracks = started.getJSONArray("tracks");
        assertEquals("video", tracks.getJSONObject(0).getString("type"));
        // The video representation's bandwidth equals the format's peak bitrate, 2000000.
        assertEquals(2000000, tracks.getJSONObject(0).getJSONArray("representations").getJSONObject(0).getInt("bandwidth"));
        assertEquals("audio", tracks.getJSONObject(1).getString("type"));

        JSONObject updated = new JSONObject(plugin.events.get(1));
        assertEquals("PlaybackUpdated", updated.getString("event"));
        // The update has index 1, following the started report.
        assertEquals(1, updated.getInt("eventIndex"));
        assertEquals(2000000, updated.getJSONArray("qualityChanged").getJSONObject(1).getInt("bandwidth"));
        assertEquals(2, updated.getJSONArray("bufferings").length());
        JSONObject seek = updated.getJSONArray("seekCompleted").getJSONObject(0);
        assertEquals(4000, seek.getLong("from"));
        assertEquals(10000, seek.getLong("to"));
        assertEquals("seek", updated.getJSONArray("userEvents").getJSONObject(0).getString("type"));
        JSONObject drop = updated.getJSONArray("frameDropped").getJSONObject(0);
        assertEquals(5, drop.getInt("consecutiveDrops"));
        assertEquals(80, drop.getLong("renderDelay"));
        JSONArray fragments = updated.getJSONArray("fragments");
        assertEquals(1, fragments.getJSONObject(0).getInt("trackId"));
        assertEquals(2, fragments.getJSONObject(1).getInt("trackId"));
        assertEquals(4000, fragments.getJSONObject(0).getLong("duration"));

        JSONObject ended = new JSONObject(plugin.events.get(2));
        assertEquals("PlaybackEnded", ended.getString("event"));
        // With ABR_ENABLED set to "true" in newManager, the ended report's bitrate mode is ABR.
        assertEquals("ABR", ended.getString("bitrateMode"));
        JSONObject score = ended.getJSONObject("qoeScoreInfo");
        // For this H.264 video the score names the MOBILE_H264 coefficients.
        assertEquals("MOBILE_H264", score.getString("coefficientUsed"));
        double pooled = score.getDouble("O35");
        double fin = score.getDouble("O46");
        // stalls pull the final score below the pooled one, both above the scale's floor of 1
        assertTrue(pooled > 1 && pooled < 5);
        assertTrue(fin > 1 && fin < pooled);
        manager.release();
    }

    @Test
    public void refusingPluginReachesTheErrorListener() throws Exception {
        QoePlugin plugin = new QoePlugin(true);
        QoEManager manager = newManager(plugin);
        // The configuration refusal reaches errors only once the main looper runs, so the looper
        // is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, errors.size());
        assertEquals("QoE refused", errors.get(0).getMessage());

        // reports still go to the plug-in, whose refusals stop none of them
        manager.requestStart();
        manager.requestStopAndWait();
        // All three events are recorded even though every onQOEEvent call threw.
        waitFor(plugin, 3);
        assertEquals("PlaybackEnded", new JSONObject(plugin.events.get(2)).getString("event"));
        manager.release();
    }

    /** The network monitor as IbisPlayer sets it up for QoEManager: reports go to the listener's handler. */
    @Test
    public void lostNetworkReportsTheOneLeftOnTheListenersHandler() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance();
        shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        // The active network is given Ethernet transport, so an active network remains once the
        // other one is lost.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ethernet);
        List<String> reports = new ArrayList<>();
        DeviceStatusMonitor monitor = new DeviceStatusMonitor(context);
        // Each report notes whether it ran on the main looper, which shows that it came through
        // the given handler.
        monitor.setListener(type -> reports.add(type + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere")),
                new Handler(Looper.getMainLooper()));
        monitor.register(null);

        // Wi-Fi is lost, as the connectivity thread tells it, while Ethernet stays active.
        Thread lost = new Thread(() -> shadowOf(connectivity).getNetworkCallbacks().iterator().next().onLost(ShadowNetwork.newInstance(7)));
        lost.start();
        lost.join();
        // The report is posted to the main handler, so it arrives only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one report, of type 5, delivered on main.
        assertEquals(List.of("5 on main"), reports);
        monitor.unregister();
    }
}
