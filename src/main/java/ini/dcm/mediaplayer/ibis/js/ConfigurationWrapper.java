/*
 * Exposes a NativePlugin.Configuration to scripts as a global Configuration object, whose get
 * function returns the configuration's value for a key.
 */
package ini.dcm.mediaplayer.ibis.js;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

import ini.dcm.mediaplayer.plugin.NativePlugin;

class ConfigurationWrapper {

    private NativePlugin.Configuration conf;

    public ConfigurationWrapper(NativePlugin.Configuration conf) {
        this.conf = conf;
    }

    public static void register(V8 runtime, NativePlugin.Configuration configuration) {
        ConfigurationWrapper configurationWrapper = new ConfigurationWrapper(configuration);
        V8Object config = new V8Object(runtime);
        runtime.add("Configuration", config);
        config.registerJavaMethod(configurationWrapper,
                "get", "get", new Class<?>[] { String.class });
        // Closes only the Java handle; the global keeps the object alive in the runtime.
        config.close();
    }

    public String get(String key) {
        return conf.get(key);
    }
}
