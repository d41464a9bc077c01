// Stand-in for the plugin framework's state listener (the framework cannot be had).
package app.core.plugin.state;

public interface EventListener {
    void onStateChanged(PluginState event);
}
