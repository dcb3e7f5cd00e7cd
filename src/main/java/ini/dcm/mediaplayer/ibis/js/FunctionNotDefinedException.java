/*
 * Plugin exception naming a function that is not defined; the name is kept for getFunctionName and
 * built into the message.
 */
package ini.dcm.mediaplayer.ibis.js;

import ini.dcm.mediaplayer.plugin.PluginException;

public class FunctionNotDefinedException extends PluginException {

    final String functionName;

    public FunctionNotDefinedException(String funcName, Throwable cause) {
        super("Function " + funcName + " is not defined.", cause);
        this.functionName = funcName;
    }

    public String getFunctionName() {
        return functionName;
    }
}
