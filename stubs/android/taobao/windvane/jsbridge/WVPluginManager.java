package android.taobao.windvane.jsbridge;

import android.taobao.windvane.util.TaoLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the plugin registry of the maker's hybrid-web SDK (WindVane), which can't be had.
 * Plugins are registered once, by JS object name, for every web view of the app.
 */
public class WVPluginManager {
    private static final String TAG = "WVPluginManager";

    private static final Map<String, Class<? extends WVApiPlugin>> plugins =
            new HashMap<String, Class<? extends WVApiPlugin>>();

    public static synchronized void registerPlugin(String name, Class<? extends WVApiPlugin> pluginClass) {
        plugins.put(name, pluginClass);
    }

    /** A new instance of the plugin registered under name, or null when there is none. */
    public static synchronized WVApiPlugin createPlugin(String name) {
        Class<? extends WVApiPlugin> pluginClass = plugins.get(name);
        if (pluginClass == null) {
            return null;
        }
        try {
            return pluginClass.newInstance();
        } catch (Exception e) {
            TaoLog.e(TAG, "cannot create plugin " + name + ": " + e);
            return null;
        }
    }
}
