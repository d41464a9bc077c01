package app.core.plugin.base.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.bytedance.starkminiapk.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import sdk.lib.stark.log.Logger;

/**
 * The app's shared configuration: debug flag, log level and logger, context, preferences and the
 * values of its string resources. Every request of the app opens its connection here.
 */
public class MiniApkConfig {
    /**
     * When set (for example "http://127.0.0.1:8080"), every request goes to this server instead of
     * the host its URL names, keeping the path and query.
     */
    public static final String SERVER_PROPERTY = "miniapk.server";

    public static boolean debug;
    /**
     * With the default WARN, only warn and error are logged until setLogLevel is called.
     */
    public static int logLevel = Log.WARN;
    public static Logger logger;
    public static Context context;
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor editor;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void log(String tag, String msg) {
        // Lower levels are more verbose (VERBOSE 2 up to ERROR 6). log and logDebug both go to
        // logger.debug, but log needs the level at VERBOSE. Without a logger nothing is written.
        if (logger != null && logLevel <= Log.VERBOSE) {
            logger.debug(tag, msg, null);
        }
    }

    public static void logDebug(String tag, String msg) {
        if (logger != null && logLevel <= Log.DEBUG) {
            logger.debug(tag, msg, null);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (logger != null && logLevel <= Log.INFO) {
            logger.info(tag, msg, null);
        }
    }

    public static void warn(String tag, String msg) {
        if (logger != null && logLevel <= Log.WARN) {
            logger.warn(tag, msg, null);
        }
    }

    public static void logError(String tag, String msg) {
        if (logger != null && logLevel <= Log.ERROR) {
            logger.error(tag, msg, null);
        }
    }

    public static String getAppId() {
        // context must be set before any of these getters is called.
        return context.getString(R.string.game_app_id);
    }

    public static String getHostId() {
        return context.getString(R.string.host_id);
    }

    public static String getTechType() {
        return context.getString(R.string.game_tech_type);
    }

    public static String getLocation() {
        return context.getString(R.string.location);
    }

    public static String getGameAppCloudId() {
        return context.getString(R.string.game_app_cloud_id);
    }

    public static String getChannel() {
        return context.getString(R.string.game_channel);
    }

    public static String getAdAppId() {
        return context.getString(R.string.union_id);
    }

    public static String getAdCodeId() {
        return context.getString(R.string.union_ad_id);
    }

    public static boolean isEncrypt() {
        // Only the exact text "true" counts; "TRUE" or "1" give false.
        return "true".equals(context.getString(R.string.encrypt));
    }

    public static String getAid() {
        return context.getString(R.string.aid);
    }

    /**
     * The notification channel of the app's services is named after the app's label.
     */
    public static String getChannelName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static HttpURLConnection openConnection(String url) throws IOException {
        String server = System.getProperty(SERVER_PROPERTY);
        // A malformed url throws MalformedURLException, an IOException, even when a server is set.
        URL target = new URL(url);
        if (server != null && !server.isEmpty()) {
            target = new URL(new URL(server), target.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        // Timeouts are in milliseconds: 10 s to connect and 30 s for each read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection;
    }

    /**
     * Hands the result back to the caller of the activity and closes it.
     */
    public static void sendResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // requestCode is only logged; the caller gets just resultCode and data.
        log("MiniApkConfig", "sendResult: " + requestCode);
        activity.setResult(resultCode, data);
        activity.finish();
    }
}
