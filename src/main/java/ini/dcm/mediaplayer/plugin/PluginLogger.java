/*
 * Logging contract for plugin code; LoaderCallback uses logInfo on cancel and logError on failure.
 */
package ini.dcm.mediaplayer.plugin;

/**
 * Abstraktion der Logging-Methoden.
 */
interface PluginLogger {
    void logInfo(String message);

    void logError(String functionName, Exception e);

    void logEvent(String functionName, String description);

    void logWarning(String message);

    void logDetail(String functionName, String description);
}
