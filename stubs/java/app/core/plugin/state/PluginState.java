// Stand-in for the plugin framework's plugin state event (the framework cannot be had).
package app.core.plugin.state;

/**
 * A plugin's new state; {@link #INSTALLED} (5) once the loader has installed it.
 */
public class PluginState {
    public static final int INSTALLED = 5;

    public final int state;
    public final String pluginId;

    public PluginState(int state, String pluginId) {
        this.state = state;
        this.pluginId = pluginId;
    }

    @Override
    public String toString() {
        return "PluginState{state=" + state + ", pluginId=" + pluginId + "}";
    }
}
