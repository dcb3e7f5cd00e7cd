package ini.dcm.mediaplayer.plugin;

/** The base of the plug-ins: holds the shared configuration and data and the listeners. */
public abstract class BaseNativePlugin implements NativePlugin {
    private final SharedData sharedData;
    private final Configuration configuration;
    private OnPreAlertListener onPreAlertListener;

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
}
