package ini.dcm.mediaplayer;

/**
 * Runs before MediaLog's level is changed: makes sure the SDK's one-time set-up has run first, so
 * that it does not later overwrite a level the application set.
 */
class LogLevelGuard {
    static void check() {
        Bootstrap.initialize();
    }
}
