/*
 * Builds request URLs by adding device, display, locale, network and profile values as query
 * parameters. getUrls takes the instant or regular base URLs from the context's UrlSet, optionally
 * adds tt_data=a, and passes each one through appendParams in L1 mode and then
 * RequestHelper.applyParams. appendParams gathers candidate values into a map and appends only
 * those that are non-empty and not already in the query. optValue reads typed values from the
 * profile, or from AppLog when no profile is given. Resolution and dpi are computed once and kept
 * in DisplayCache.
 */
package app.config;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import app.core.applog.AppLog;
import app.core.ParamMode;
import app.core.UrlSet;

public class UrlBuilder {
    /**
     * Links a profile JSON key to the query name it is sent under and to the type optValue casts
     * it to; for example, install_id is sent as iid.
     */
    public static class ParamSpec {
        public final String jsonKey;
        public final String paramName;
        public final Class valueType;

        public ParamSpec(String jsonKey, String paramName, Class valueType) {
            this.jsonKey = jsonKey;
            this.paramName = paramName;
            this.valueType = valueType;
        }
    }

    public static final ParamSpec[] paramSpecs;

    /**
     * Returns one URL per base URL, in the same order; instant selects instantUrls.
     */
    public static String[] getUrls(AppContext context, JSONObject profile, boolean instant) {
        UrlSet urlSet = context.getUrlSet();
        String[] baseUrls;
        if (instant) {
            baseUrls = urlSet.instantUrls;
        } else {
            baseUrls = urlSet.urls;
        }

        int count = baseUrls.length;
        String[] result = new String[count];
        boolean ssmix = AppLog.encrypt;
        for (int i = 0; i < count; i++) {
            String baseUrl = baseUrls[i];
            result[i] = baseUrl;
            if (ssmix) {
                result[i] = baseUrl + "?tt_data=a";
            }
            // ssmix is always true here, and mode L1 leaves out the L0-only identifiers.
            result[i] = appendParams(context.context, profile, result[i], true, ParamMode.L1);
            result[i] = RequestHelper.applyParams(result[i], RequestHelper.defaultParams);
        }

        return result;
    }

    /**
     * A null context or an empty path returns the path unchanged. A null paramMode adds nothing,
     * so the URL is only reparsed and rebuilt.
     */
    public static String appendParams(Context context, JSONObject profile, String path, boolean ssmix, ParamMode paramMode) {
        if (context != null && !TextUtils.isEmpty(path)) {
            Uri uri = Uri.parse(path);
            Set<String> queryNames = uri.getQueryParameterNames();
            Uri.Builder builder = uri.buildUpon();
            Map<String, String> params = new HashMap<>();
            if (paramMode != null) {
                // A fresh millisecond timestamp on every call.
                params.put("_rticket", String.valueOf(System.currentTimeMillis()));
                params.put("device_platform", "android");
                if (ssmix) {
                    params.put("ssmix", "a");
                }

                // Computed once as width*height, for example 1080*2340. If either dimension is not
                // positive it stays empty and is tried again on the next call.
                if (TextUtils.isEmpty(DisplayCache.resolution)) {
                    int width = 0;
                    DisplayMetrics widthMetrics = context.getResources().getDisplayMetrics();
                    if (widthMetrics != null) {
                        width = widthMetrics.widthPixels;
                    }

                    DisplayMetrics heightMetrics = context.getResources().getDisplayMetrics();
                    int height = 0;
                    if (heightMetrics != null) {
                        height = heightMetrics.heightPixels;
                    }

                    if (width > 0 && height > 0) {
                        DisplayCache.resolution = width + "*" + height;
                    }
                }

                String resolution = DisplayCache.resolution;
                if (!TextUtils.isEmpty(resolution)) {
                    params.put("resolution", resolution);
                }

                // -1 marks dpi as not yet read; it is read once from the application context's
                // metrics.
                if (DisplayCache.dpi == -1) {
                    DisplayCache.dpi = context.getApplicationContext().getResources().getDisplayMetrics().densityDpi;
                }

                int dpi = DisplayCache.dpi;
                if (dpi > 0) {
                    params.put("dpi", String.valueOf(dpi));
                }

                params.put("device_type", Build.MODEL);
                params.put("device_brand", Build.BRAND);
                params.put("language", context.getResources().getConfiguration().locale.getLanguage());
                params.put("os_api", String.valueOf(Build.VERSION.SDK_INT));
                String osVersion = Build.VERSION.RELEASE;
                // Truncated to 10 characters: "12.1.0-beta-3" becomes "12.1.0-bet".
                if (osVersion != null && osVersion.length() > 10) {
                    osVersion = osVersion.substring(0, 10);
                }

                params.put("os_version", osVersion);
                String accessType = NetworkUtils.getAccessType(context);
                if (!TextUtils.isEmpty(accessType)) {
                    params.put("ac", accessType);
                }

                // Integer specs become decimal text through toString. A value of the wrong type
                // fails the cast in optValue, falls back to null and is left out.
                for (int index = 0; index < paramSpecs.length; ++index) {
                    UrlBuilder.ParamSpec spec = paramSpecs[index];
                    Object value = optValue(profile, spec.jsonKey, null, spec.valueType);
                    if (value != null) {
                        params.put(spec.paramName, value.toString());
                    }
                }

                // tweaked_channel wins; channel is used only when tweaked_channel is missing or
                // empty.
                String channel = optValue(profile, "tweaked_channel", "", String.class);
                if (TextUtils.isEmpty(channel)) {
                    channel = optValue(profile, "channel", "", String.class);
                }

                if (!TextUtils.isEmpty(channel)) {
                    params.put("channel", channel);
                }

                String cdid = optValue(profile, "cdid", null, String.class);
                if (!TextUtils.isEmpty(cdid)) {
                    params.put("cdid", cdid);
                }

                boolean sensitiveAllowed = PrivacyUtils.isSensitiveInfoAllowed(context);
                // mac_address and uuid are sent only in L0 mode with sensitive info allowed, and
                // uuid also has to pass Utils.isValidUdid. The next L0 value does not depend on
                // that permission.
                if (paramMode == ParamMode.L0) {
                    if (sensitiveAllowed) {
                        String macAddress = optValue(profile, "mc", null, String.class);
                        String udid = optValue(profile, "udid", null, String.class);
                        if (!TextUtils.isEmpty(macAddress)) {
                            params.put("mac_address", macAddress);
                        }

                        if (Utils.isValidUdid(udid)) {
                            params.put("uuid", udid);
                        }
                    }

                    String aliyunUuid = optValue(profile, "aliyun_uuid", null, String.class);
                    if (!TextUtils.isEmpty(aliyunUuid)) {
                        params.put("aliyun_uuid", aliyunUuid);
                    }
                }

                // build_serial is sent in every mode, unlike the L0-only identifiers around it.
                String buildSerial = optValue(profile, "build_serial", null, String.class);
                if (!TextUtils.isEmpty(buildSerial)) {
                    params.put("build_serial", buildSerial);
                }

                if (paramMode == ParamMode.L0) {
                    String openUdid = optValue(profile, "openudid", null, String.class);
                    if (!TextUtils.isEmpty(openUdid)) {
                        params.put("openudid", openUdid);
                    }
                }

                if (FeatureGate.isEnabled(context)) {
                    ExtraParamsProvider provider = ExtraParamsProvider.getInstance(context);
                    // Added last, so these override any earlier map entry with the same name.
                    params.putAll(provider.params);
                }
            }

            // parameters already present in the url are not overridden
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Empty values are dropped too. HashMap iteration leaves the order of the appended
                // parameters unspecified.
                if (!queryNames.contains(key) && !TextUtils.isEmpty(value)) {
                    builder.appendQueryParameter(key, value);
                }
            }

            return builder.build().toString();
        } else {
            return path;
        }
    }

    @Nullable
    public static <T> T optValue(JSONObject object, String key, T fallback, Class<T> type) {
        if (object == null) {
            return AppLog.getValue(key, fallback, type);
        } else {
            Object raw = object.opt(key);
            T value = null;
            if (raw != null && type != null) {
                try {
                    value = type.cast(raw);
                } catch (Throwable e) {
                    Logger.log("U SHALL NOT PASS!", e);
                }
            }

            return value != null ? value : fallback;
        }
    }

    static {
        // Runs in the static initializer, so paramSpecs is filled before any call to appendParams.
        paramSpecs = new ParamSpec[]{new ParamSpec("aid", "aid", String.class), new ParamSpec("google_aid", "google_aid", String.class), new ParamSpec("carrier", "carrier", String.class), new ParamSpec("mcc_mnc", "mcc_mnc", String.class), new ParamSpec("sim_region", "sim_region", String.class), new ParamSpec("device_id", "device_id", String.class), new ParamSpec("bd_did", "bd_did", String.class), new ParamSpec("install_id", "iid", String.class), new ParamSpec("clientudid", "clientudid", String.class), new ParamSpec("app_name", "app_name", String.class), new ParamSpec("app_version", "version_name", String.class), new ParamSpec("version_code", "version_code", Integer.class), new ParamSpec("manifest_version_code", "manifest_version_code", Integer.class), new ParamSpec("update_version_code", "update_version_code", Integer.class), new ParamSpec("sdk_version_code", "sdk_version_code", Integer.class)};
    }
}
