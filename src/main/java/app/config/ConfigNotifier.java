package app.config;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners the outcome of each config sync.
 */
public class ConfigNotifier {
    public interface Listener {
        /**
         * @param changed whether the config differs from the one held before
         * @param config  the server's config, null when the sync got none
         */
        void onConfig(boolean changed, JSONObject config);
    }

    private static final ConfigNotifier instance = new ConfigNotifier();
    /**
     * Copy-on-write, so a listener may add or remove listeners while notifyConfig is iterating
     * without causing a ConcurrentModificationException.
     */
    public final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static ConfigNotifier getInstance() {
        return instance;
    }

    public void notifyConfig(boolean changed, JSONObject config) {
        // Listeners run on the calling thread in the order they were added. An exception thrown by
        // one stops the rest.
        for (Listener listener : listeners) {
            listener.onConfig(changed, config);
        }
    }
}
