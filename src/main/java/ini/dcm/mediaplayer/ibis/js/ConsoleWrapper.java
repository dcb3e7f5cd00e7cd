/*
 * Writes each message passed to log to MediaLog at debug level under one fixed tag.
 */
package ini.dcm.mediaplayer.ibis.js;

import ini.dcm.mediaplayer.MediaLog;

class ConsoleWrapper {

    private static final String TAG = "Neo.JSConsole";

    public void log(String message) {
        MediaLog.d(TAG, message);
    }
}
