// Stand-in for the plugin framework's listener registry (the framework cannot be had).
package sdk.lib.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.plugin.state.EventListener;

/**
 * The listeners told about plugin state changes.
 */
public class EventRegistry {
    private static final EventRegistry INSTANCE = new EventRegistry();

    public final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public static EventRegistry getInstance() {
        return INSTANCE;
    }
}
