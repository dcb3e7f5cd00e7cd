/*
 * Collects quality-of-experience data for one playback session and sends it as reports through a
 * Plugin, all on a dedicated background HandlerThread. The public request methods post message
 * codes to ReportHandler, which runs the start, periodic-update, license, interval-change and stop
 * steps on that thread. startReporting sends PlaybackStarted and schedules repeating
 * PlaybackUpdated reports every reportConfig.maxRetries seconds; stopReporting sends a final
 * update and PlaybackEnded. Each report is built from the shared QoEData under its monitor,
 * tracked by a QoeScore, and sent with the session id and authentication token, so setAuthToken
 * must run before reports go out. The nested QoEUtils supplies device, network, cell and random-id
 * helpers, plus static entry points that record tracks and chunks into the manager's QoEData.
 */
package ini.dcm.mediaplayer.ibis;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.chunk.Chunk;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.util.MimeTypes;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.qoe.QoeScore;
import ini.dcm.mediaplayer.ibis.qoe.Types;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for sending QoE reports to IBIS.
 */
public class QoEManager implements DeviceStatusMonitor.NetworkTypeListener {
    private static final String TAG = "QoEManager";

    /**
     * Message codes posted to handler and dispatched in ReportHandler.handleMessage on the
     * reporting thread.
     */
    private static final int MSG_STARTING = 10;
    private static final int MSG_REPORT_REQUEST = 11;
    private static final int MSG_STOP_REPORTING = 12;
    private static final int MSG_LICENSE_REQUESTED = 13;
    private static final int MSG_INTERVAL_UPDATE = 15;

    /**
     * Shared QoE data model: reports are built from it while holding its monitor, and the QoEUtils
     * static helpers write track and chunk records into it through getData().
     */
    final QoEData data;
    private final Context context;
    private final Plugin plugin;
    /**
     * Random non-zero number of at most 14 digits, fixed for the life of this manager and handed
     * to QoEData.
     */
    private final long sessionId;
    private final HandlerThread thread;
    /**
     * Bound to thread's looper, so every message-driven step runs on the reporting thread rather
     * than the caller's.
     */
    private final Handler handler;
    private final ErrorListener listener;
    /**
     * Time in SystemClock.elapsedRealtime milliseconds when the next PlaybackUpdated is due;
     * updateInterval subtracts the old interval from it to find when the current period began.
     */
    private long nextReportTime;
    private Handler callbackHandler;
    /**
     * Its maxRetries field is used as the report interval in seconds (it is multiplied by 1000 for
     * every delay). It is replaced by setConfig and changed by updateInterval, both under this
     * object's monitor.
     */
    private Plugin.Settings reportConfig;
    private String authenticationToken;

    private PlayerConfig pluginConfig;

    /**
     * Both flags are set only on the reporting thread; together they keep start and stop one-shot
     * and let stop send PlaybackStarted first if start never ran.
     */
    private boolean stopped;
    private boolean started;

    /**
     * Score accumulator created by PlaybackStarted or LicenseAcquired, fed by each PlaybackUpdated
     * and evaluated by PlaybackEnded.
     */
    private QoeScore session;

    /**
     * The exception observer interface
     */
    public interface ErrorListener {
        void onQoEError(Exception exception);
    }

    /**
     * A constructor.
     *
     * @param context The context of the applicaiton.
     * @param plugin The plugin that schedules the I/Os.
     * @param playerName The player name.
     * @param callbackHandler The handler to the app thread.
     * @param listener The callback function when an exception occurs.
     * @param pluginConfig The plugin configuration.
     */
    public QoEManager(Context context,
                      Plugin plugin,
                      String playerName,
                      Handler callbackHandler,
                      ErrorListener listener,
                      PlayerConfig pluginConfig) {
        this.context = context;
        reportConfig = new Plugin.Settings();
        this.plugin = plugin;
        this.callbackHandler = callbackHandler;
        this.listener = listener;
        this.pluginConfig = pluginConfig;
        // 14 digits, and zero is not allowed, so the id is never 0.
        sessionId = QoEUtils.randomNumber(14, false);
        // The thread must be started before getLooper is called, because a HandlerThread that is
        // not running has no looper to bind the handler to.
        thread = new HandlerThread("QoEManager");
        thread.start();
        handler = new ReportHandler(thread.getLooper(), this);
        data = new QoEData(sessionId);
        data.sessionInfo = buildDeviceInfo(context, playerName);

        // Each key left unmatched by the plugin's filter leaves its field null.
        Plugin.UrlFilter config = plugin.getConfiguration();
        data.userInfo = getConfigValue(config, "plugin.qoe.userInfo");
        data.contentInfo.playerName = getConfigValue(config, "plugin.qoe.app.name");
        data.contentInfo.playerVersion = getConfigValue(config, "plugin.qoe.app.version");
        data.customCoefficients = getConfigValue(config, "plugin.qoe.coefficient");
        // -1 when no registered LTE cell can be read.
        data.cellId = QoEUtils.getCellId(context);
        // Uses the default Settings interval until setConfig supplies the negotiated one.
        nextReportTime = SystemClock.elapsedRealtime() + reportConfig.maxRetries * 1000;
    }

    /**
     * Builds the device information.
     *
     * @param context The context of the applicaiton.
     * @param playerName The player name.
     *
     * @return The data model contains the device information.
     */
    private static QoEData.SessionInfo buildDeviceInfo(Context context, String playerName) {
        // API 30 and above use WindowMetrics instead of the older display metrics.
        if (Build.VERSION.SDK_INT >= 30) {
            return buildDeviceInfoApi30(context, playerName);
        }

        // Starts as MOBILE and becomes TV when the UI mode reports a television.
        String deviceClass = "MOBILE";
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        int uiMode = uiModeManager.getCurrentModeType();

        Configuration config = context.getResources().getConfiguration();

        if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) {
            deviceClass = "TV";
        }
        // Below API 30 a second display of any kind, for example a mirrored external screen, also
        // marks the device as TV.
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = manager.getDisplays();
            if (Build.VERSION.SDK_INT < 31) {
                if (displays.length > 1) {
                    deviceClass = "TV";
                }
            } else {
                searchTv:
                for (Display display : displays) {
                    if (display.getDeviceProductInfo() == null) {
                        continue;
                    }
                    switch (display.getDeviceProductInfo().getConnectionToSinkType()) {
                        case 1: // built-in
                        case 0: // unknown
                            break;
                        default:
                            deviceClass = "TV";
                            break searchTv;
                    }
                }
            }
        }

        String osVer = Build.VERSION.RELEASE;
        String deviceModel = Build.PRODUCT;
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        int width = 0;
        int height = 0;
        // Width and height stay 0 when no WindowManager is available.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = windowManager.getDefaultDisplay();

            display.getMetrics(displayMetrics);

            int horizontal = displayMetrics.widthPixels;
            int vertical = displayMetrics.heightPixels;

            // Dimensions are normalized so width is the shorter side: a 2340x1080 landscape screen
            // and a 1080x2340 portrait one both give width 1080 and height 2340.
            boolean isLandscape = horizontal > vertical;

            width = isLandscape ? vertical : horizontal;
            height = isLandscape ? horizontal : vertical;

        }
        // Height is passed before width in this constructor.
        return new QoEData.SessionInfo("Android", osVer, playerName, deviceModel, deviceId, deviceClass, height, width);
    }

    /**
     * Builds the device information on API level 30 and above.
     *
     * @param context The context of the applicaiton.
     * @param playerName The player name.
     *
     * @return The data model contains the device information.
     */
    private static QoEData.SessionInfo buildDeviceInfoApi30(Context context, String playerName) {
        String osVer = Build.VERSION.RELEASE;
        String deviceModel = Build.PRODUCT;
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        int uiMode = uiModeManager.getCurrentModeType();

        context.getResources().getConfiguration();

        // TV UI mode sets TV up front; the display scan below can only upgrade MOBILE to TV, never
        // the reverse.
        String deviceClass = uiMode == Configuration.UI_MODE_TYPE_TELEVISION ? "TV" : "MOBILE";

        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = manager.getDisplays();
        // getDeviceProductInfo exists only from API 31, so on API 30 the SDK check keeps this loop
        // from changing the class.
        for (Display display : displays) {
            // an externally connected display (neither built-in nor unknown) means a TV
            if (Build.VERSION.SDK_INT >= 31 && display.getDeviceProductInfo() != null
                    && display.getDeviceProductInfo().getConnectionToSinkType() != 1
                    && display.getDeviceProductInfo().getConnectionToSinkType() != 0) {
                deviceClass = "TV";
                break;
            }
        }

        int width = 0;
        int height = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // The current window's bounds are normalized the same way as on older APIs, shorter
            // side as width.
            WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();

            int horizontal = windowMetrics.getBounds().width();
            int vertical = windowMetrics.getBounds().height();

            boolean isLandscape = horizontal > vertical;

            width = isLandscape ? vertical : horizontal;
            height = isLandscape ? horizontal : vertical;
        }
        return new QoEData.SessionInfo("Android", osVer, playerName, deviceModel, deviceId, deviceClass, height, width);
    }

    /**
     * Returns the plugin's rewritten value only when its filter matches the key; otherwise null.
     */
    private static String getConfigValue(Plugin.UrlFilter config, String prop) {
        if (config.matches(prop)) {
            return config.rewrite(prop);
        }
        return null;
    }

    /**
     * Sets the application information.
     *
     * @param appName The application name.
     * @param appVersion The application version.
     *
     * @return The object itself.
     */
    public QoEManager setAppInfo(String appName, String appVersion) {
        // Returns this so calls can be chained after construction.
        data.clientInfo.name = appName;
        data.clientInfo.value = appVersion;
        return this;
    }

    /**
     * The call back function when the network type changes.
     *
     * @param type The cellular network type.
     */
    @Override
    public void onNetworkTypeChanged(int type) {
        // Code 0 records a disconnection and returns early; codes 1–5 map to specific types; any
        // other code records a connected network of unknown type.
        NetworkType networkType = NetworkType.unknown;

        switch (type) {
            case 0: // no connection
                data.recordNetworkChange(false, networkType);
                return;
            case 1:
                networkType = NetworkType.DataNetwork_2G;
                break;
            case 2:
                networkType = NetworkType.DataNetwork_3G;
                break;
            case 3:
                networkType = NetworkType.DataNetwork_LTE;
                break;
            case 4:
                networkType = NetworkType.WiFi;
                break;
            case 5:
                networkType = NetworkType.ethernet;
                break;
        }

        data.recordNetworkChange(true, networkType);
    }

    /** Network type */
    enum NetworkType {
        DataNetwork_2G,
        DataNetwork_3G,
        DataNetwork_LTE,
        DataNetwork_5G,
        WiFi,
        ethernet,
        unknown
    }

    /**
     * Gets the report configrations.
     *
     * @return The plugin configuration.
     */
    private Plugin.Settings getReportConfig() {
        // Returns a copy so refreshConfig can negotiate on it without touching the live settings
        // until setConfig swaps them in.
        synchronized (this) {
            return reportConfig.copy();
        }
    }

    /**
     * Reports an exception to the listener on the app thread.
     *
     * @param exception The exception.
     */
    private void reportError(final Exception exception) {
        // Does nothing without a callbackHandler; otherwise the error is logged here and the
        // listener is called later on the handler's thread.
        synchronized (this) {
            if (callbackHandler != null) {
                MediaLog.error(TAG, "ERROR: ", exception);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQoEError(exception);
                    }
                });
            }
        }
    }

    /** The asynchronous report handler */
    private static class ReportHandler extends Handler {

        WeakReference<QoEManager> managerRef;

        ReportHandler(Looper looper, QoEManager manager) {
            super(looper);
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            QoEManager mgr = managerRef.get();
            if (mgr == null) {
                return;
            }

            MediaLog.info(TAG, "QOE message : type=" + msg.what + " arg1=" + msg.arg1);

            // After stop and license work the handler notifies under mgr's monitor. The waiting
            // caller holds that monitor until wait() releases it, so the notify cannot happen
            // before the caller is waiting.
            switch (msg.what) {
                case MSG_STOP_REPORTING:
                    mgr.stopReporting();
                    synchronized(mgr) {
                        mgr.notify();
                    }
                    break;
                case MSG_REPORT_REQUEST:
                    mgr.onReportTimer();
                    break;

                case MSG_STARTING:
                    mgr.startReporting();
                    break;

                case MSG_LICENSE_REQUESTED:
                    mgr.onLicenseRequested();
                    synchronized(mgr) {
                        mgr.notify();
                    }
                    break;

                case MSG_INTERVAL_UPDATE:
                    // arg1 carries the new interval in seconds, already made positive by
                    // requestIntervalChange.
                    mgr.updateInterval(msg.arg1);
                    break;
            }
        }
    }

    /** Updates the reporting interval. */
    private void updateInterval(int interval) {
        MediaLog.info(TAG, "updating QOE report interval="
                + reportConfig.maxRetries + "->" + interval);

        long prevInterval;
        // Old interval is read and the new one stored together under the monitor that
        // getReportConfig and setConfig also use.
        synchronized (this) {
            prevInterval = reportConfig.maxRetries * 1000;
            reportConfig.maxRetries = interval;
        }

        long nxt = interval * 1000;
        // Start of the current period: the scheduled time minus the old interval.
        long prev = nextReportTime - prevInterval;
        long now = SystemClock.elapsedRealtime();
        long next = prev + (reportConfig.maxRetries * 1000);

        if (prevInterval >= nxt && now >= next) {
            // the shortened interval has already elapsed, keep the scheduled time
            next = nextReportTime;
        }


        MediaLog.info(TAG, String.format(Locale.US, "QoE interval update: " +
                        "interval=%d->%d, prev=%d now=%d, next=%d",
                prevInterval, (reportConfig.maxRetries * 1000),
                prev / 1000, now / 1000, next / 1000));

        // The pending report is removed before the new one is queued, so only one report timer
        // exists at a time.
        handler.removeMessages(MSG_REPORT_REQUEST);

        nextReportTime = next;
        handler.sendEmptyMessageDelayed(MSG_REPORT_REQUEST, nextReportTime - now);
    }

    /** Stops reporting periodically. */
    private void stopReporting() {
        // A second stop request does nothing, so PlaybackEnded is sent at most once.
        if (stopped) { // already stopped
            return;
        }

        stopped = true;

        // Clears any queued report timer so no PlaybackUpdated follows PlaybackEnded.
        handler.removeCallbacksAndMessages(null);

        // PlaybackEnded must not be sent before PlaybackStarted
        if (!started) {
            sendPlaybackStarted();
        }

        // The final update goes out before PlaybackEnded so the score includes the last stretch of
        // data.
        sendPlaybackUpdated();

        sendPlaybackEnded();
    }

    /**
     * Runs on the reporting thread while requestLicenseAndWait blocks for up to 300 ms.
     */
    private void onLicenseRequested() {
        sendLicenseAcquired();
    }

    /** Starts reporting periodically. */
    private void startReporting() {
        // A repeated start request does nothing, so PlaybackStarted and the timer are set up once.
        if (started) { // already started
            return;
        }

        started = true;

        sendPlaybackStarted();

        long now = SystemClock.elapsedRealtime();
        // nextReportTime is kept in step with the delay below so updateInterval can work out when
        // this period began.
        nextReportTime = now + reportConfig.maxRetries * 1000;

        handler.sendEmptyMessageDelayed(MSG_REPORT_REQUEST, reportConfig.maxRetries * 1000);
    }

    /** The callback function for the report timer. */
    private void onReportTimer() {
        // Reschedules itself after each update, so updates repeat until stopReporting clears the
        // queue. The interval is read fresh each time, so a changed interval applies from the next
        // cycle.
        sendPlaybackUpdated();

        long now = SystemClock.elapsedRealtime();
        nextReportTime = now + reportConfig.maxRetries * 1000;

        handler.sendEmptyMessageDelayed(MSG_REPORT_REQUEST, reportConfig.maxRetries * 1000);
    }

    /** Sends LicenseAcquired message */
    private void sendLicenseAcquired() {
        // Replaces session with a new QoeScore seeded from the license report. Any exception is
        // logged and the report is dropped.
        try {
            synchronized(data) {
                JSONObject report = QoEMessages.createLicenseAcquired(data);
                session = new QoeScore(report, data.customCoefficients);
                MediaLog.warn(TAG, "LicenseAcquiredEventLog" + report);
                sendReport(report);
            }
        } catch (Exception e) {
            MediaLog.warn(TAG, "failed to generate QOE start message" + e);
            // best effort to send
        }
    }

    /** Sends PlaybackEnded message */
    private void sendPlaybackEnded() {
        // Needs session from an earlier PlaybackStarted or LicenseAcquired; stopReporting sends
        // PlaybackStarted first when needed. OutOfMemoryError is an Error, not an Exception, so it
        // has its own catch.
        try {
            synchronized(data) {
                JSONObject report = QoEMessages.createPlaybackEnded(data, session.computeScore());
                sendReport(report);
            }
        } catch (Exception e) {

            MediaLog.warn(TAG, "failed to generate QOE update message" + e);
            // best effort to send
        } catch (OutOfMemoryError e) {
            MediaLog.error(TAG, "OutOfMemory Error happened while calculating Qoe Score, stop sending PlaybackEnded report.");
        }
    }

    /** Sends PlaybackStarted report */
    private void sendPlaybackStarted() {
        // Called from startReporting, or from stopReporting when start never ran; it replaces
        // session with a fresh QoeScore.
        try {
            synchronized(data) {
                JSONObject report = QoEMessages.createPlaybackStarted(data);
                session = new QoeScore(report, data.customCoefficients);
                sendReport(report);
            }
        } catch (Exception e) {
            MediaLog.warn(TAG, "failed to generate QOE start message" + e);
            // best effort to send
        }
    }

    /** Sends PlaybackUpdate report */
    private void sendPlaybackUpdated() {
        // The report is added to the score before sending, so PlaybackEnded's score reflects every
        // update built so far.
        try {
            synchronized(data) {
                JSONObject report = QoEMessages.createPlaybackUpdated(data);
                session.addPlaybackUpdate(report);
                sendReport(report);
            }
        } catch (Exception e) {
            MediaLog.warn(TAG, "failed to generate QOE update message" + e);
            // best effort to send
        }
        catch (OutOfMemoryError e) {
            MediaLog.error(TAG, "OutOfMemory Error happened while calculating Qoe Score, stop sending PlaybackUpdated report.");
        }
    }

    /**
     * Get sessionID from params in report, and send the report.
     *
     * @param report The QoE report.
     */
    private void sendReport(JSONObject report) {
        // The report's sessionId is forwarded as a parameter when present. A missing token raises
        // Plugin.Exception, which is passed to plugin.reportError, and nothing is sent.
        try {
            String msg = report.toString();
            Map<String, Object> params = new HashMap<>();
            long sessionId = QoEUtils.getLongOrDefault(report, "sessionId", -1);
            if (sessionId != -1) {
                params.put("sessionId", sessionId);
            }
            // Reading the field once keeps the null check and the value sent the same even if
            // setAuthToken runs concurrently.
            String token = authenticationToken;
            if (token == null) {
                throw new Plugin.Exception("authentication token missing");
            }
            params.put("authenticationToken", token);

            logProperties(params);

            plugin.invokeMethod(msg, params);

        } catch (Plugin.Exception ex) {
            plugin.reportError(ex);
        }
    }

    /**
     * Prints properties to the system log.
     *
     * @param params The properties.
     */
    private static void logProperties(Map<String, Object> params) {
        // Produces "[key=value],[key=value]"; a token longer than five characters is shortened,
        // e.g. "abcdefgh" logs as "abcde...".
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();

            // mask the authentication token
            if (entry.getKey().equals("authenticationToken") && value instanceof String) {
                String s = (String) value;
                if (s.length() > 5) {
                    value = s.substring(0, 5) + "...";
                }
            }

            if (text.length() != 0) {
                text.append(",");
            }
            text.append("[" + entry.getKey() + "=" + value + "]");
        }
        MediaLog.info(TAG, "properties: " + text.toString());
    }

    /**
     * Sets the configurations.
     *
     * @param config The configurations from IBIS.
     */
    public void setConfig(Plugin.Settings config) {
        // Resets nextReportTime from now, but a report message already queued keeps its original
        // delay.
        synchronized(this) {
            reportConfig = config;
            nextReportTime = SystemClock.elapsedRealtime() + reportConfig.maxRetries * 1000;
        }
    }

    /**
     * Sets the authentication token.
     *
     * @param token The authentication token.
     */
    public void setAuthToken(String token) {
        // Must be set before reports are sent; otherwise sendReport reports an error and sends
        // nothing.
        authenticationToken = token;
    }

    /**
     * Gets the QoE data.
     *
     * @return The QoE data.
     */
    public QoEData getData() {
        return data;
    }

    /**
     * Gets the handler.
     *
     * @return The handler.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Requests update the reporting interval.
     *
     * @param intervalInSec The new interval given by IBIS.
     */
    public void requestIntervalChange(int intervalInSec) {
        // A non-positive value becomes 10 seconds (e.g. 0 becomes 10); the change itself is
        // applied on the reporting thread.
        synchronized (this) {
            if (intervalInSec <= 0) {
                intervalInSec = 10;
            }
            handler.sendMessage(handler.obtainMessage(MSG_INTERVAL_UPDATE, intervalInSec, 0));
        }
    }

    /** Refreshes the plugin configurations from IBIS. */
    public void refreshConfig() {
        // Works on a copy. If negotiation fails, the error goes to both the plugin and the app
        // listener, and the copy with its old values is applied anyway.
        Plugin.Settings reportConfig = getReportConfig();
        try {
            reportConfig = plugin.negotiateSettings(reportConfig);
        } catch (Plugin.Exception e) {
            plugin.reportError(e);
            reportError(e);
        }

        setConfig(reportConfig);

        // Network state is set to null when the type is unknown; otherwise operator details are
        // added when the telephony service provides them.
        QoEData.NetworkState networkState = null;
        NetworkType networkType = QoEUtils.getNetworkType(context);

        if (networkType != NetworkType.unknown) {
            networkState = QoEUtils.addOperatorInfo(context, new QoEData.NetworkState(networkType));
        }

        getData().setNetworkState(networkState);
    }

    /**
     * Releases the instance.
     */
    public void release() {
        // Pending messages, including a queued stop, are discarded, so requestStopAndWait should
        // come first for the final reports to be sent.
        handler.removeCallbacksAndMessages(null);
        thread.quit();
    }

    /**
     * Requests the start of periodic reporting.
     */
    public void requestStart() {
        // Safe to call more than once; startReporting ignores repeats.
        handler.sendEmptyMessage(MSG_STARTING);
    }

    /**
     * Terminates reporting to IBIS.
     */
    public void requestStopAndWait() {
        // Posts the stop while holding the monitor, then waits at most 300 ms. An interrupt is
        // ignored, and the method returns after the timeout even if reports are still being sent.
        synchronized(this) {
            handler.sendEmptyMessage(MSG_STOP_REPORTING);
            try {
                wait(300);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    /**
     * Requests a LicenseAcquired report, and waits until notified or timed out.
     */
    public void requestLicenseAndWait() {
        // Same pattern as requestStopAndWait: wakes on the handler's notify after LicenseAcquired
        // is sent, or after 300 ms.
        synchronized(this) {
            handler.sendEmptyMessage(MSG_LICENSE_REQUESTED);
            try {
                wait(300);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    /** The helper class */
    public static class QoEUtils {
        /**
         * One Random instance shared by every randomNumber call.
         */
        private static Random random = new Random();
        /**
         * Built lazily on the first lookupNetworkType call.
         */
        private static SparseArray<NetworkType> networkTypes = null;

        /**
         * Wall-clock milliseconds; reportChunk's startTime must come from the same clock for its
         * elapsed time to be meaningful.
         */
        public static long now() {
            return System.currentTimeMillis();
        }

        /**
         * Whole seconds, truncated: 12,345 ms gives 12.
         */
        public static int nowSeconds() {
            return (int) (now() / 1000L);
        }

        /**
         * Below API 17 the cell lookup is not attempted and -1 is returned.
         */
        public static int getCellId(Context context) {
            if (Build.VERSION.SDK_INT >= 17) {
                return findCellId(context, -1);
            }
            return -1;
        }

        /**
         * Returns the identity of the first registered LTE cell. nullValue is returned when there
         * is no telephony service, no cell list, no registered LTE cell, or a SecurityException
         * for missing permission.
         */
        static int findCellId(Context context, int nullValue) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager == null) {
                return nullValue;
            }
            try {
                List<CellInfo> infoList = manager.getAllCellInfo();
                if (infoList == null) {
                    return nullValue;
                }
                for (CellInfo info : infoList) {
                    if (info instanceof CellInfoLte) {
                        CellInfoLte lte = (CellInfoLte) info;
                        if (lte.isRegistered()) {
                            return lte.getCellIdentity().getCi();
                        }
                    }
                }
            } catch (SecurityException ex) {
                MediaLog.debug(TAG, "no permission for the Telephony service");
            }
            return nullValue;
        }

        /**
         * Multiplies n times, so pow(10, 14) is 100,000,000,000,000 and pow(x, 0) is 1.
         */
        private static long pow(int value, int n) {
            long lvalue = 1;
            for (int i = 0; i < n; ++i) {
                lvalue *= value;
            }
            return lvalue;
        }

        /**
         * Limited to 1–18 digits because 10^18 fits in a long but 10^19 does not. For 14 digits
         * the result lies in [0, 10^14); only an exact zero is redrawn when zero is not allowed,
         * so shorter values such as 42 can still be returned.
         */
        static long randomNumber(int numberOfDigits, boolean mayStartWithZero) throws IllegalArgumentException {
            if (numberOfDigits > 18 || numberOfDigits <= 0) {
                throw new IllegalArgumentException("numberOfDigits " + numberOfDigits
                        + " is too large for the value");
            }

            long d = 0;
            long MAX_NUMBER = pow(10, numberOfDigits);
            do {
                d = Math.abs(random.nextLong()) % MAX_NUMBER;
            } while (d == 0 && !mayStartWithZero);
            return d;
        }

        /**
         * Codes added only on newer APIs are registered only there, and any code not in the table
         * maps to unknown.
         */
        private static NetworkType lookupNetworkType(int code) {
            if (networkTypes == null) {
                networkTypes = new SparseArray<>();
                networkTypes.put(TelephonyManager.NETWORK_TYPE_UNKNOWN, NetworkType.unknown);
                networkTypes.put(TelephonyManager.NETWORK_TYPE_GPRS, NetworkType.DataNetwork_2G);
                networkTypes.put(TelephonyManager.NETWORK_TYPE_EDGE, NetworkType.DataNetwork_2G);
                networkTypes.put(TelephonyManager.NETWORK_TYPE_UMTS, NetworkType.DataNetwork_3G);
                networkTypes.put(TelephonyManager.NETWORK_TYPE_CDMA, NetworkType.DataNetwork_2G);
                networkTypes.put(TelephonyManager.NETWORK_TYPE_EVDO_0, NetworkType.DataNetwork_3G);
                networkTypes.put(TelephonyManager.NETWORK_TYPE_EVDO_A, NetworkType.DataNetwork_3G);
                networkTypes.put(TelephonyManager.NETWORK_TYPE_1xRTT, NetworkType.DataNetwork_2G);
                networkTypes.put(TelephonyManager.NETWORK_TYPE_HSDPA, NetworkType.DataNetwork_3G);
                networkTypes.put(TelephonyManager.NETWORK_TYPE_HSUPA, NetworkType.DataNetwork_3G);
                networkTypes.put(TelephonyManager.NETWORK_TYPE_HSPA, NetworkType.DataNetwork_3G);
                networkTypes.put(TelephonyManager.NETWORK_TYPE_IDEN, NetworkType.DataNetwork_2G);
                networkTypes.put(TelephonyManager.NETWORK_TYPE_EVDO_B, NetworkType.DataNetwork_3G);
                networkTypes.put(TelephonyManager.NETWORK_TYPE_LTE, NetworkType.DataNetwork_LTE);
                networkTypes.put(TelephonyManager.NETWORK_TYPE_EHRPD, NetworkType.DataNetwork_3G);
                networkTypes.put(TelephonyManager.NETWORK_TYPE_HSPAP, NetworkType.DataNetwork_3G);

                if (Build.VERSION.SDK_INT >= 25) {
                    networkTypes.put(TelephonyManager.NETWORK_TYPE_GSM, NetworkType.DataNetwork_2G);
                    networkTypes.put(TelephonyManager.NETWORK_TYPE_TD_SCDMA, NetworkType.DataNetwork_3G);
                    networkTypes.put(TelephonyManager.NETWORK_TYPE_IWLAN, NetworkType.WiFi);
                }

                // LTE carrier aggregation (hidden constant)
                networkTypes.put(19, NetworkType.DataNetwork_LTE);

                if (Build.VERSION.SDK_INT >= 29) {
                    networkTypes.put(TelephonyManager.NETWORK_TYPE_NR, NetworkType.DataNetwork_5G);
                }
            }

            // indexOfKey tells an absent code apart from a mapped one before get is called.
            if (networkTypes.indexOfKey(code) >= 0) {
                return networkTypes.get(code);
            } else {
                return NetworkType.unknown;
            }
        }

        /**
         * Maps each internal category to the Types value of the same meaning; unknown and any
         * other value give Types.NetworkType.unknown.
         */
        static Types.NetworkType toTypesNetworkType(NetworkType type) {
            switch (type) {
                case DataNetwork_2G:
                    return Types.NetworkType._2G;
                case DataNetwork_3G:
                    return Types.NetworkType._3G;
                case DataNetwork_LTE:
                    return Types.NetworkType.LTE;
                case WiFi:
                    return Types.NetworkType.WiFi;
                case ethernet:
                    return Types.NetworkType.ethernet;
                case DataNetwork_5G:
                    return Types.NetworkType._5G;
                case unknown:
                    return Types.NetworkType.unknown;
                default:
                    return Types.NetworkType.unknown;
            }
        }

        /**
         * The default track type counts as video; metadata and unlisted types have no QoE media
         * type and become unknown.
         */
        static Types.MediaType toMediaType(int trackType) {
            switch (trackType) {
                case C.TRACK_TYPE_DEFAULT:
                    return Types.MediaType.video;
                case C.TRACK_TYPE_AUDIO:
                    return Types.MediaType.audio;
                case C.TRACK_TYPE_VIDEO:
                    return Types.MediaType.video;
                case C.TRACK_TYPE_TEXT:
                    return Types.MediaType.text;
                case C.TRACK_TYPE_METADATA:
                    return Types.MediaType.unknown; // no qoe equivalent, take unknown
                default:
                    return Types.MediaType.unknown;
            }
        }

        /**
         * Returns null for a null format, so callers can pass a missing format without checking.
         */
        private static String getFormatId(Format format) {
            if (format == null) {
                return null;
            }
            return format.id;
        }

        /**
         * Generates the user agent.
         *
         * @param appName The application name.
         *
         * @return The generated user agent.
         */
        public static String buildUserAgent(String appName) {
            // Only names longer than seven characters are used, cut to seven: "MyPlayerApp"
            // becomes "MyPlaye". Shorter names give "undefined", and the result is wrapped in a
            // fixed prefix.
            String name = "undefined";
            if (appName.length() > 7) {
                name = appName.substring(0, 7);
            }

            return "NeoPlayerForAndroid (" + name + ")";
        }

        /**
         * Reports manifest tracks.
         *
         * @param mgr The QoEManager.
         * @param tracks The tracks from ExoPlayer.
         */
        public static void reportTracks(QoEManager mgr, TrackGroupArray tracks) {
            // Builds one PeriodInfo per track group, in the same order as tracks.
            int groupCount = tracks.length;
            QoEData.PeriodInfo[] groups = new QoEData.PeriodInfo[groupCount];

            for (int groupIndex = 0; groupIndex < tracks.length; groupIndex++) {
                TrackGroup group = tracks.get(groupIndex);
                QoEData.TrackInfo[] trackList = new QoEData.TrackInfo[group.length];

                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                    Format track = group.getFormat(trackIndex);
                    // A bitrate of -1 means no value and is stored as null bandwidth.
                    Integer bandwidth = track.bitrate == -1 ? null : track.bitrate;

                    // trackIndex is the position within this group, not within the whole array.
                    trackList[trackIndex] = new QoEData.TrackInfo(
                            trackIndex,
                            bandwidth,
                            track);
                }

                int groupType = -1;
                String language = null;
                Format format = null;

                // A group without tracks keeps groupType -1, language null and a null trackId.
                if (group.length > 0) {
                    format = group.getFormat(0);
                }

                if (format != null) {

                    // track type derived from the sample MIME type
                    groupType = MimeTypes.getTrackType(format.sampleMimeType);
                    language = format.language;
                }

                String trackId = getFormatId(format);

                // group.id must parse as a decimal int. Otherwise NumberFormatException escapes
                // and no manifest info is stored for any group.
                groups[groupIndex] = new QoEData.PeriodInfo(
                        Integer.parseInt(group.id),
                        trackId,
                        groupType,
                        language,
                        trackList);
            }

            // Replaces the manifest information wholesale each time tracks are reported.
            QoEData.ManifestInfo manifest = new QoEData.ManifestInfo(groups);
            mgr.getData().setManifestInfo(manifest);
        }

        /**
         * Reports the media chunks.
         *
         * @param mgr The QoEManager.
         * @param fChunk The media chunk.
         * @param rtt The round trip time.
         * @param firstByte The first byte.
         * @param downloadSize The download size.
         * @param responseCode The HTTP response code.
         * @param startTime The start time.
         * @param format The format of the chunk.
         */
        public static void reportChunk(QoEManager mgr,
                                       Chunk fChunk,
                                       int rtt,
                                       int firstByte,
                                       int downloadSize,
                                       int responseCode,
                                       long startTime,
                                       Format format) {

            // A null manager means nothing is recorded.
            if (mgr == null) {
                return;
            }

            long endTime = now();

            // Elapsed wall-clock milliseconds between startTime and this call.
            long elapsed = endTime - startTime;

            // Only chunks of type MediaChunk are recorded and others are ignored. format must be
            // non-null on this path.
            if (fChunk instanceof MediaChunk) {
                MediaChunk chunk = (MediaChunk) fChunk;

                String qid = getFormatId(format);
                // Unlike reportTracks, a missing bitrate (-1) is recorded here as 0 rather than
                // null.
                int bwidth = format.bitrate == -1 ? 0 : format.bitrate;

                // Chunk times are converted from microseconds to milliseconds: start 4,000,000 µs
                // and end 6,000,000 µs give a start of 4000 ms and a duration of 2000 ms.
                mgr.getData().addTransaction(
                        new QoEData.TransactionInfo(
                                format,
                                qid,
                                rtt,
                                firstByte,
                                downloadSize,
                                bwidth,
                                chunk.chunkIndex,
                                chunk.dataSpec.uri.toString(),
                                chunk.startTimeUs / 1000,
                                (chunk.endTimeUs - chunk.startTimeUs) / 1000,
                                (int) chunk.bytesLoaded(),
                                elapsed,
                                responseCode,
                                startTime));
            }
        }

        /**
         * Reports the media chunks when the download failed.
         *
         * @param mgr The QoEManager.
         * @param fChunk The media chunk.
         * @param rtt The round trip time.
         * @param firstByte The first byte.
         * @param downloadSize The download size.
         * @param error The exception when the HTTP failed.
         * @param startTime The start time.
         * @param format The format of the chunk.
         */
        public static void reportChunkError(QoEManager mgr,
                                            Chunk fChunk,
                                            int rtt,
                                            int firstByte,
                                            int downloadSize,
                                            Exception error,
                                            long startTime,
                                            Format format) {
            // The HTTP status comes from the parsed exception; a null error records response code
            // 0.
            int responseCode;
            if (error != null) {
                responseCode = ExceptionParser.parseException(error).responseCode;
            } else {
                responseCode = 0;
            }
            reportChunk(mgr, fChunk, rtt, firstByte, downloadSize, responseCode,
                startTime, format);
        }

        /**
         * Returns defValue when the key is missing or its value cannot be read as a long.
         */
        private static long getLongOrDefault(JSONObject json, String key, int defValue) {
            try {
                return json.getLong(key);
            } catch (JSONException ex)
            {}
            return defValue;
        }

        /**
         * Splits the operator code into a three-digit MCC and the remaining MNC, then parses them
         * as integers: "310260" gives 310 and 260, and "23401" gives 234 and "1". An empty code
         * returns the state unchanged.
         */
        private static QoEData.NetworkState addOperatorInfo(Context context,
                                                            QoEData.NetworkState state) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager == null) {
                return state;
            }

            String networkOperator = manager.getNetworkOperatorName();

            String mccMnc = manager.getNetworkOperator();

            if (!TextUtils.isEmpty(mccMnc)) {
                int mcc = Integer.parseInt(mccMnc.substring(0, 3));
                int mnc = Integer.parseInt(mccMnc.substring(3));
                // Returns a NetworkDetail that keeps the original network type and adds the
                // operator name and codes.
                return new QoEData.NetworkDetail(
                        state.type,
                        networkOperator,
                        Integer.toString(mcc),
                        Integer.toString(mnc));
            }

            return state;
        }

        /**
         * Gets the current cellular network type.
         *
         * @param context The context of the application.
         *
         * @return The cellular network type.
         */
        static NetworkType getNetworkType(Context context) {

            // API 28 and above read transport capabilities instead of NetworkInfo.
            if (Build.VERSION.SDK_INT >= 28) {
                return getNetworkTypeApi28(context);
            }

            NetworkType networkType = NetworkType.unknown;
            try {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager == null) {
                    throw new Exception("failed to get ConnectivityManager");
                }
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null) {
                    int type = info.getType();
                    int subType = info.getSubtype();
                    // Wi-Fi counts only while connected; mobile types go through the subtype
                    // table, ethernet maps directly, and other types stay unknown.
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        if (info.isConnected()) {
                            networkType = NetworkType.WiFi;
                        }
                    } else if (type == ConnectivityManager.TYPE_MOBILE) {
                        networkType = lookupNetworkType(subType);
                    } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                        networkType = NetworkType.ethernet;
                    }
                    MediaLog.debug(TAG, "networkType=" + networkType + " type=" + type);
                }
            } catch (Exception ex) {
                MediaLog.debug(TAG, "no permission for the connectivity service");
            }

            return networkType;
        }

        static NetworkType getNetworkTypeApi28(Context context) {
            NetworkType networkType = NetworkType.unknown;
            try {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager == null) {
                    throw new Exception("fails to get ConnectivityManager");
                }
                Network network = manager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities caps = manager.getNetworkCapabilities(network);
                    if (caps != null) {
                        // Transports are checked in order Wi-Fi, ethernet, cellular, so a network
                        // reporting several is classed by the first match.
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            networkType = NetworkType.WiFi;
                        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            networkType = NetworkType.ethernet;
                        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            TelephonyManager manager2 = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            // Without READ_PHONE_STATE the cellular generation cannot be read, and
                            // the type stays unknown.
                            if (manager2 != null && ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                int code = manager2.getDataNetworkType();
                                networkType = lookupNetworkType(code);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                MediaLog.debug(TAG, "no permission for the connectivity service");
            }

            return networkType;
        }
    }
}
