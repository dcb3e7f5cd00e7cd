package ini.dcm.mediaplayer.plugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The plug-in set-up a JsPlugin receives while it prepares: one entry per plug-in (qoe, drm,
 * adaptivestreaming, network), each with the parameters of its kind.
 */
public class PluginInitializationMessage {
    public final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public static class Plugin {
        public String name;
        public String version;
        /** A QoeConfig, DrmConfig, AdaptiveConfig or NetworkConfig; null for a kind not known. */
        public Object param;

        public static class QoeConfig {
            public String serverUrl;
            public boolean useCache;
            public int maxRetries;
        }

        public static class DrmConfig {
            public List<ProtectionSystem> systems;

            public static class ProtectionSystem {
                public String uuid;
                public int priority;
            }
        }

        public static class AdaptiveConfig {
        }

        public static class NetworkConfig {
        }
    }
}
