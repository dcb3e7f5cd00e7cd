package ini.dcm.mediaplayer.plugin;

/** What a plug-in reports through notifyInfo: the result of updating one kind of script. */
public enum InfoCode {
    ADAPTIVE_STREAMING_SCRIPT_UPDATED,
    NETWORK_SCRIPT_UPDATED,
    DRM_SCRIPT_UPDATED,
    QOE_SCRIPT_UPDATED,
    UNKNOWN_SCRIPT_UPDATED;

    /** The code for a script's name (adaptivestreaming, network, drm, qoe). */
    public static InfoCode fromScriptName(String scriptName) {
        switch (scriptName) {
            case "adaptivestreaming":
                return ADAPTIVE_STREAMING_SCRIPT_UPDATED;
            case "network":
                return NETWORK_SCRIPT_UPDATED;
            case "drm":
                return DRM_SCRIPT_UPDATED;
            case "qoe":
                return QOE_SCRIPT_UPDATED;
            default:
                return UNKNOWN_SCRIPT_UPDATED;
        }
    }
}
