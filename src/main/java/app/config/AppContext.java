package app.config;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Set;

import app.core.UrlSet;
import app.log.core.AppLogUrls;

/**
 * What AppLog's tasks share: the context, the session, the header and the worker thread's handler.
 */
public class AppContext {
    public final Context context;
    public final SessionState session;
    public final HeaderInfo header;

    /**
     * Runs AppLog's tasks on its own thread. ConfigSyncTask also sends it message 13 after storing
     * a config; no task here waits for that message.
     */
    public final Handler handler;

    /**
     * The event filter of the last config (only with AppLogConfig.filterEvents).
     */
    public Set<String> settings;

    public AppContext(Context context, SessionState session, HeaderInfo header) {
        this.context = context;
        this.session = session;
        this.header = header;
        // The thread is never quit here, so each AppContext keeps one worker thread alive for the
        // rest of the process.
        HandlerThread thread = new HandlerThread("applog_worker");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    public UrlSet getUrlSet() {
        // Builds a new UrlSet on each call, with one app-log URL and one realtime URL.
        return new UrlSet(new String[]{AppLogUrls.URL_APP_LOG}, new String[]{AppLogUrls.URL_REALTIME_LOG});
    }

    /**
     * Counts as a header change, so the header's version goes up like any other put.
     */
    public void setDeviceId(String deviceId) {
        header.put("device_id", deviceId);
    }
}
