package ini.dcm.mediaplayer.plugin;

/** The scripts a JsPlugin runs. */
public final class PluginScripts {
    private PluginScripts() {
    }

    /** One script: its name (the plug-in it implements), version and source text. */
    public static class ScriptSource {
        public final String name;
        public final String version;
        /** True when the script came from an update rather than the cache or the built-in set. */
        public final boolean updated;
        public final String content;

        public ScriptSource(String name, String version, boolean updated, String content) {
            this.name = name;
            this.version = version;
            this.updated = updated;
            this.content = content;
        }
    }
}
