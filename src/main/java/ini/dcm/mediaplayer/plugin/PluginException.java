package ini.dcm.mediaplayer.plugin;

/** An error raised by a plug-in; errorCode 0 when none is given. */
public class PluginException extends Exception {
    public final int errorCode;

    public PluginException(String message) {
        this(message, 0);
    }

    public PluginException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = 0;
    }
}
