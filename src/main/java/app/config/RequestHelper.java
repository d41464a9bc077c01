package app.config;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Request pieces shared by AppLog's requests: the URL format, the headers and the default
 * parameters.
 */
public class RequestHelper {
    /**
     * A String.format pattern with one %s for the URL, or null to keep URLs as they are.
     */
    public static String urlFormat;

    /**
     * Query parameters added to every event URL.
     */
    public static final Map<String, String> defaultParams = new HashMap<>();

    public static String formatUrl(String url, String format) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(format)) {
            return url;
        }
        return String.format(format, url);
    }

    /**
     * A new map on each call, so callers may add their own headers.
     */
    public static HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        return headers;
    }

    /**
     * Logs the server's reply (when Logger is on); the config in it is read by the caller.
     */
    public static void handleConfig(JSONObject reply) {
        Logger.log("config reply: " + reply, null);
    }

    /**
     * Adds the params that the URL does not carry yet.
     */
    public static String applyParams(String url, Map<String, String> params) {
        // A null or empty URL, or no params, returns the URL unchanged.
        if (TextUtils.isEmpty(url) || params == null || params.isEmpty()) {
            return url;
        }
        Uri uri = Uri.parse(url);
        Set<String> present = uri.getQueryParameterNames();
        Uri.Builder builder = uri.buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Keys the URL already carries win, and entries with empty or null values are skipped.
            // For example, "?a=1" with {a=2, b=3} gives "?a=1&b=3".
            if (!present.contains(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }
}
