package ini.dcm.mediaplayer.plugin;

import java.util.UUID;

/** The base of the plug-ins: holds the shared configuration and data and the listeners. */
public abstract class BaseNativePlugin implements NativePlugin {
    private final SharedData sharedData;
    private final Configuration configuration;
    private OnPreAlertListener onPreAlertListener;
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

    public void setOnPreAlertListener(OnPreAlertListener listener) {
        this.onPreAlertListener = listener;
    }

    protected void notifyPreAlert(QOEHighlyCriticalInfo alertInfo, QOEViewInfo viewInfo, String message) {
        OnPreAlertListener listener = onPreAlertListener;
        if (listener != null) {
            listener.onPreAlert(alertInfo, viewInfo, message);
        }
    }

    /** Opens the plug-in's session; a plug-in without scripts has none. */
    public void openSession() throws PluginException {
    }

    public void closeSession() throws PluginException {
    }

    /** Asks for newer scripts; a plug-in without scripts has nothing to update. */
    public void requestPluginScriptUpdate(PluginUpdateInfo updateInfo) {
    }
}
