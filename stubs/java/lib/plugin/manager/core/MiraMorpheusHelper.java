// Stand-in for the plugin manager's state helper (the framework cannot be had).
package lib.plugin.manager.core;

/**
 * Whether the plugin list has been asked for (answered or not).
 */
public class MiraMorpheusHelper {
    private static volatile boolean pluginConfigRequested;

    public static boolean isPluginConfigRequested() {
        return pluginConfigRequested;
    }

    public static void setPluginConfigRequested(boolean requested) {
        pluginConfigRequested = requested;
    }
}
