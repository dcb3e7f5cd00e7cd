package ini.dcm.mediaplayer.plugin;

import android.os.Handler;

import ini.dcm.mediaplayer.MediaLog;
import ini.dcm.mediaplayer.ibis.QoEManager;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;

import java.util.UUID;

/** The base of the plug-ins: holds the shared configuration and data and the listeners. */
public abstract class BaseNativePlugin implements NativePlugin {
    private static final String TAG = "Neo.BaseNativePlugin";
    private final SharedData sharedData;
    private final Configuration configuration;
    private Handler eventHandler;
    private OnErrorListener onErrorListener;
    private OnAlertListener onAlertListener;
    private OnPreAlertListener onPreAlertListener;
    private ScriptUpdateRequestListener scriptUpdateRequestListener;
    private QoEManager qoeManager;
    /** DRM systems in the order the plug-in prefers them; none until a plug-in sets them. */
    protected UUID[] protectionSystemPriorities = new UUID[0];

    protected BaseNativePlugin(SharedData sharedData, Configuration configuration) {
        this.sharedData = sharedData;
        this.configuration = configuration;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public SharedData getSharedData() {
        return sharedData;
    }

    @Override
    public void setEventHandler(Handler handler) {
        this.eventHandler = handler;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        this.onErrorListener = listener;
    }

    @Override
    public void setOnAlertListener(OnAlertListener listener) {
        this.onAlertListener = listener;
    }

    @Override
    public void setOnPreAlertListener(OnPreAlertListener listener) {
        this.onPreAlertListener = listener;
    }

    @Override
    public void setScriptUpdateRequestListener(ScriptUpdateRequestListener listener) {
        this.scriptUpdateRequestListener = listener;
    }

    /** Runs a listener call on the event handler's thread, or here when none is set. */
    private void dispatch(Runnable call) {
        Handler handler = eventHandler;
        if (handler != null) {
            handler.post(call);
        } else {
            call.run();
        }
    }

    protected void notifyError(final PluginException error) {
        final OnErrorListener listener = onErrorListener;
        if (listener != null) {
            dispatch(() -> listener.onError(error));
        }
    }

    /** A script call failed and the Java fallback took over; the error listener is told too. */
    protected void notifyPluginError(PluginException error) {
        MediaLog.w(TAG, "plug-in error, using the fallback", error);
        notifyError(error);
    }

    protected void notifyInfo(InfoCode code, boolean result) {
        MediaLog.i(TAG, "info " + code + ": " + result);
    }

    protected void notifyQoEAlert(final String alertMessage) {
        final OnAlertListener listener = onAlertListener;
        if (listener != null) {
            dispatch(() -> listener.onAlert(alertMessage));
        }
    }

    protected void notifyPreAlert(final QOEHighlyCriticalInfo alertInfo, final QOEViewInfo viewInfo, final String message) {
        final OnPreAlertListener listener = onPreAlertListener;
        if (listener != null) {
            dispatch(() -> listener.onPreAlert(alertInfo, viewInfo, message));
        }
    }

    protected void notifyScriptUpdateRequest(final PluginUpdateInfo updateInfo) {
        final ScriptUpdateRequestListener listener = scriptUpdateRequestListener;
        if (listener != null) {
            dispatch(() -> listener.onScriptUpdateRequest(updateInfo));
        }
    }

    /** The player's QoE manager; it starts from the plug-in's initial QoE settings when there are any. */
    @Override
    public void registerQoeManager(QoEManager qoeManager) {
        this.qoeManager = qoeManager;
        Plugin.Settings initialConfig = getInitialQoeConfig();
        if (qoeManager != null && initialConfig != null) {
            qoeManager.setConfig(initialConfig);
        }
    }

    protected QoEManager getQoeManager() {
        return qoeManager;
    }

    /** QoE settings the plug-in was set up with; none by default. */
    protected Plugin.Settings getInitialQoeConfig() {
        return null;
    }

    /** A new report interval in seconds, from the QoE server. */
    protected void updateQoEEnvironment(int reportInterval) {
        QoEManager manager = qoeManager;
        if (manager != null) {
            manager.requestIntervalChange(reportInterval);
        }
    }

    /** Opens the plug-in's session; a plug-in without scripts has none. */
    @Override
    public void openSession() throws PluginException {
    }

    @Override
    public void closeSession() throws PluginException {
    }

    /** A plug-in without a server session has nothing to renew. */
    @Override
    public void renewAuthentication() {
    }

    /** Asks for newer scripts; a plug-in without scripts has nothing to update. */
    public void requestPluginScriptUpdate(PluginUpdateInfo updateInfo) {
    }
}
