package app.config;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.lib.applog.AppLogConfig;

/**
 * AppLog's state for one run: its preferences, the app's config and the server's last config.
 */
public class SessionState {
    public final SharedPreferences prefs;
    public final AppLogConfig appConfig;

    /**
     * The last config the server sent, null until a sync got one.
     */
    public JSONObject config;

    /**
     * 1 when bav_log_collect is on, 0 when off, -1 until a config says.
     */
    public int logCollectFlag = -1;

    /**
     * The parsed real_time_events; null means read them again from prefs.
     */
    public JSONArray realTimeCache;

    /**
     * Only prefs and appConfig are fixed for the run. The other fields change as configs arrive.
     */
    public SessionState(SharedPreferences prefs, AppLogConfig appConfig) {
        this.prefs = prefs;
        this.appConfig = appConfig;
    }
}
