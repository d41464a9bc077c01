// Stand-in for the plugin framework's monitor callback (the framework cannot be had).
package app.core.plugin;

/**
 * Told once when the plugin framework has started.
 */
public interface Monitor {
    void onFinish();
}
