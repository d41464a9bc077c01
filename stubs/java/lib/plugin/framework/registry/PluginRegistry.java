// Stand-in for the plugin framework's registry of installed plugins (the framework cannot be had).
package lib.plugin.framework.registry;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import lib.plugin.framework.model.PluginInfo;

/**
 * Installed plugins and their version codes, kept in the "plugin_registry" preferences.
 */
public class PluginRegistry {
    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("plugin_registry", Context.MODE_PRIVATE);
    }

    /**
     * The installed plugin's info, never null (version code 0 when it is not installed).
     */
    public static PluginInfo get(String packageName) {
        return new PluginInfo(packageName, prefs().getInt(packageName, 0));
    }

    public static Map<String, ?> getAll() {
        return prefs().getAll();
    }

    public static void put(String packageName, int versionCode) {
        prefs().edit().putInt(packageName, versionCode).commit();
    }
}
