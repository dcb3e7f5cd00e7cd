/*
 * Exposes a NativePlugin.SharedData store to scripts as a global SharedData object, whose set,
 * get, remove and contains functions call the store methods of the same names.
 */
package ini.dcm.mediaplayer.ibis.js;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

import ini.dcm.mediaplayer.plugin.NativePlugin;

class SharedDataWrapper {
    NativePlugin.SharedData sd;

    public SharedDataWrapper(NativePlugin.SharedData sharedData) {
        this.sd = sharedData;
    }

    /**
     * J2V8 finds each Java method by its name and the given parameter types, so each Class array
     * must match that method's signature exactly.
     */
    public static void register(V8 runtime, NativePlugin.SharedData sharedData) {
        SharedDataWrapper wrapper = new SharedDataWrapper(sharedData);
        V8Object sharedDataObject = new V8Object(runtime);
        runtime.add("SharedData", sharedDataObject);
        sharedDataObject.registerJavaMethod(wrapper,
                "set", "set", new Class<?>[] { String.class, String.class });
        sharedDataObject.registerJavaMethod(wrapper,
                "get", "get", new Class<?>[] { String.class });
        sharedDataObject.registerJavaMethod(wrapper,
                "remove", "remove", new Class<?>[] { String.class });
        sharedDataObject.registerJavaMethod(wrapper,
                "contains", "contains", new Class<?>[] { String.class });
        // Closes only the Java handle; the object remains reachable from script through the
        // global.
        sharedDataObject.close();
    }

    public boolean contains(String key) {
        return sd.contains(key);
    }

    public String get(String key) {
        return sd.get(key);
    }

    public void remove(String key) {
        sd.remove(key);
    }

    public void set(String key, String value) {
        sd.set(key, value);
    }
}
