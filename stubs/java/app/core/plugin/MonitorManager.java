// Stand-in for the plugin framework's entry point (the framework cannot be had).
package app.core.plugin;

/**
 * Holds the host's requester and monitor; the framework is ready once a requester is registered.
 */
public class MonitorManager {
    public static volatile Monitor monitor;
    public static volatile PluginRequester requester;
    public static volatile boolean started;

    public static synchronized void register(PluginRequester pluginRequester) {
        requester = pluginRequester;
        started = true;
        if (monitor != null) {
            monitor.onFinish();
        }
    }

    public static boolean isReady() {
        return started;
    }
}
