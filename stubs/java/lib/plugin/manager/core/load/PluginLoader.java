// Stand-in for the plugin manager's loader (the framework cannot be had; no plugin code is loaded).
package lib.plugin.manager.core.load;

import java.io.File;

import app.core.plugin.state.EventListener;
import app.core.plugin.state.PluginState;
import lib.plugin.framework.log.DebugLog;
import lib.plugin.framework.registry.PluginRegistry;
import lib.plugin.framework.util.PluginUtils;
import lib.plugin.manager.core.fetch.PluginManager;
import sdk.lib.plugin.EventRegistry;

/**
 * Installs the newest downloaded file of a plugin ({@code <package>-<version>.apk} in the plugin
 * directory) into the registry and tells the listeners the plugin is installed.
 */
public class PluginLoader {
    private static final PluginLoader INSTANCE = new PluginLoader();

    public static PluginLoader getInstance() {
        return INSTANCE;
    }

    public synchronized void load(String packageName) {
        int installed = PluginRegistry.get(packageName).versionCode;
        int newest = installed;
        File[] files = new File(PluginUtils.getPluginDirectory(PluginManager.getInstance().getConfig())).listFiles();
        if (files != null) {
            String prefix = packageName + "-";
            for (File file : files) {
                String name = file.getName();
                if (name.startsWith(prefix) && name.endsWith(".apk")) {
                    try {
                        newest = Math.max(newest, Integer.parseInt(name.substring(prefix.length(), name.length() - 4)));
                    } catch (NumberFormatException ignored) {
                        // not a plugin file
                    }
                }
            }
        }
        if (newest == 0) {
            DebugLog.d("PluginLoader", "load: " + packageName + " not installed");
            return;
        }
        if (newest > installed) {
            PluginRegistry.put(packageName, newest);
        }
        DebugLog.d("PluginLoader", "load: " + packageName + " version " + newest);
        PluginState state = new PluginState(PluginState.INSTALLED, packageName);
        for (EventListener listener : EventRegistry.getInstance().listeners) {
            listener.onStateChanged(state);
        }
    }
}
