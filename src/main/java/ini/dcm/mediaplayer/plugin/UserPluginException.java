package ini.dcm.mediaplayer.plugin;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;

/** An error a plug-in reports with its own code and message (Plugin.UserException on the player side). */
public class UserPluginException extends Plugin.UserException {
    public UserPluginException(int errorCode, String message) {
        super(errorCode, message);
    }
}
