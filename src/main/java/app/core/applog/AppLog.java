/*
 * Collects the app's ids into one header at init, keeps it and the context in static fields, and
 * starts the config sync with them. init must run first: before it, getDeviceId and getInstallId
 * answer "" and getValue answers its fallback. The device and install ids are stored in the
 * applog_stats preferences. Each is made once, then read back on every later call. NetworkClient
 * passes POSTs to Utils.post without compression.
 */
package app.core.applog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import app.config.AppContext;
import app.config.ConfigSyncTask;
import app.config.HeaderInfo;
import app.config.Utils;
import app.config.Logger;
import app.config.SessionState;
import app.core.network.http.body.CompressType;
import sdk.lib.applog.AppLogConfig;

/**
 * The analytics SDK's entry: builds the request header with the app's ids and starts the config
 * sync.
 */
public class AppLog {
    /**
     * 配置请求是否加密（带 key、iv）
     */
    public static volatile boolean encrypt;
    public static Context context;
    public static AppContext appContext;
    public static HeaderInfo headerInfo;
    private static final NetworkClient networkClient = new NetworkClient();

    /**
     * Posts AppLog's requests through the app's POST helper.
     */
    public static class NetworkClient {
        public String post(String url, byte[] data, Map<String, String> headers) throws IOException {
            // Only the Content-Type entry of headers reaches the POST. A null reply stays null;
            // any other reply is read as UTF-8.
            byte[] reply = Utils.post(url, data, CompressType.NONE, contentType(headers), false);
            return reply == null ? null : new String(reply, StandardCharsets.UTF_8);
        }

        /**
         * The same POST, giving the reply's bytes, which the caller decrypts.
         */
        public byte[] postEncrypted(String url, byte[] data, Map<String, String> headers) throws IOException {
            return Utils.post(url, data, CompressType.NONE, contentType(headers), false);
        }

        private static String contentType(Map<String, String> headers) {
            return headers == null ? null : headers.get("Content-Type");
        }
    }

    public static void init(Context ctx, AppLogConfig config) {
        // Set before the ids are read below, since getId answers "" while context is null.
        context = ctx;
        if (config.printLog) {
            Logger.enabled = true;
        }
        // Mode 0 opens private preferences; the same file holds the ids and the phone-detail
        // switch.
        SharedPreferences prefs = ctx.getSharedPreferences("applog_stats", 0);
        HeaderInfo header = new HeaderInfo();
        header.forbidPhoneDetail = prefs.getBoolean("forbid_report_phone_detail_info", false);
        JSONObject defaults = config.defaultHeaderInfo;
        if (defaults != null) {
            // The defaults are copied first, so the fixed keys below are put after them.
            for (Iterator<String> keys = defaults.keys(); keys.hasNext(); ) {
                String key = keys.next();
                header.put(key, defaults.opt(key));
            }
        }
        header.put("aid", config.aid);
        header.put("channel", config.channel);
        PackageManager pm = ctx.getPackageManager();
        header.put("app_name", ctx.getApplicationInfo().loadLabel(pm).toString());
        try {
            PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
            header.put("app_version", info.versionName);
            header.put("version_code", info.versionCode);
            header.put("manifest_version_code", info.versionCode);
            ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // The UPDATE_VERSION_CODE meta-data is used only when it is an Integer; any other
            // value, or none, falls back to versionCode.
            Object update = appInfo.metaData == null ? null : appInfo.metaData.get("UPDATE_VERSION_CODE");
            header.put("update_version_code", update instanceof Integer ? update : info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info the version keys stay unset and init still goes on.
            Logger.log("init: no package info", e);
        }
        header.put("device_id", getDeviceId());
        header.put("install_id", getInstallId());
        // Published only after every put above, and before the sync starts.
        headerInfo = header;
        appContext = new AppContext(ctx, new SessionState(prefs, config), header);
        new ConfigSyncTask(appContext).start();
    }

    public static String getDeviceId() {
        return getId("device_id");
    }

    public static String getInstallId() {
        return getId("install_id");
    }

    /**
     * The id kept in the applog_stats preferences under key, made once when absent; "" before
     * init.
     */
    private static synchronized String getId(String key) {
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences("applog_stats", 0);
        String id = prefs.getString(key, null);
        // An empty stored id counts as absent and is replaced.
        if (TextUtils.isEmpty(id)) {
            id = generateDeviceId();
            // commit writes at once, so the id is stored before it is returned. The method is
            // synchronized so that two first calls cannot store two different ids.
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }

    /**
     * A new random id of 19 digits.
     */
    public static String generateDeviceId() {
        // Clearing the sign bit keeps the value non-negative, and setting bit 60 keeps it at least
        // 1152921504606846976. The result therefore lies between that and 9223372036854775807,
        // both of which have 19 digits.
        long id = (new SecureRandom().nextLong() & Long.MAX_VALUE) | (1L << 60);
        return String.valueOf(id);
    }

    /**
     * The header's value under key when it has the given type, else fallback.
     */
    public static <T> T getValue(String key, T fallback, Class<T> type) {
        HeaderInfo header = headerInfo;
        Object raw = header == null ? null : header.getHeader().opt(key);
        // A type mismatch gives the fallback; for example, asking for a String under a key that
        // holds an Integer.
        if (raw != null && type != null && type.isInstance(raw)) {
            return type.cast(raw);
        }
        return fallback;
    }

    public static NetworkClient getNetworkClient() {
        return networkClient;
    }
}
