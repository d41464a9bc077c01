package sdk.lib.applog;

import org.json.JSONObject;

import app.core.applog.LogSink;

/**
 * What the app hands to AppLog.init.
 */
public class AppLogConfig {
    /**
     * aid and channel are fixed at construction. Every other field is set afterwards by the
     * caller.
     */
    public final String aid;
    public final String channel;

    /**
     * Header fields AppLog starts from, before it adds the app's and the ids.
     */
    public JSONObject defaultHeaderInfo;
    public LogSink logger;
    public boolean diskCache;
    public boolean sendLog;

    /**
     * When true, AppLog.init turns app.config.Logger on.
     */
    public boolean printLog;

    /**
     * When true, the config request asks for the event filter and the reply's filter is kept.
     */
    public boolean filterEvents;

    /**
     * bav_log_collect when the server's config does not say.
     */
    public boolean logCollectDefault;

    /**
     * The flags start false, and defaultHeaderInfo and logger start null, until the caller sets
     * them.
     */
    public AppLogConfig(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }
}
