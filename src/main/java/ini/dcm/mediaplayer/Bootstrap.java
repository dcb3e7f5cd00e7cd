package ini.dcm.mediaplayer;

/** The SDK's one-time set-up, run by the first MediaPlayer (or the first log level change). */
class Bootstrap {
    private static boolean initialized;

    static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        MediaLog.resetMinimumLogLevel();
    }
}
