/*
 * Calls into the player plugin. The key and QOE responses may throw PluginException; the alert
 * request declares no exception.
 */
package ini.dcm.mediaplayer.ibis.js;

import ini.dcm.mediaplayer.plugin.PluginException;

/**
 * プレイヤーのプラグインを呼び出すインタフェース
 */
public interface PluginMethodInvocation {

    void invokeSetKeyResponseMethod(int keyId, String base64)
        throws PluginException;

    void invokeProvideQOEResponseMethod(String jsonData)
        throws PluginException;

    void invokeRequestShowAlertMethod(String title, String message, String button);
}
