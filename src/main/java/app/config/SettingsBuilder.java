package app.config;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the event filter out of the server's config (asked for with "event_filter": 1).
 */
public class SettingsBuilder {

    /**
     * The event names the config's "event_filter" array lists; empty when it lists none.
     */
    public static Set<String> build(Context context, JSONObject config) {
        // A HashSet, so a name listed twice counts once. The context is not read.
        Set<String> events = new HashSet<>();
        JSONArray filter = config == null ? null : config.optJSONArray("event_filter");
        if (filter != null) {
            for (int i = 0; i < filter.length(); i++) {
                // A non-string entry is kept as its text; for example, 5 becomes "5". Only a
                // missing entry yields null and is dropped.
                String name = filter.optString(i, null);
                if (name != null) {
                    events.add(name);
                }
            }
        }
        return events;
    }
}
