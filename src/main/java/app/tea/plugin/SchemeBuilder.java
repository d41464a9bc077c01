/*
 * Assembles the scheme from a SchemeParams: each non-null field becomes one key=value pair in a
 * fixed order, and null fields are left out.
 */
package app.tea.plugin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the host scheme that opens a mini game or mini app:
 * "<protocol>://<microgame|microapp>?app_id=...&version_type=...&scene=...&tech_type=...
 * &launch_from=...&inspect=<JSON>&extra=<JSON>", every value URL-encoded.
 */
public class SchemeBuilder {

    public enum AppType {
        MICROGAME, MICROAPP
    }

    public enum VersionType {
        current, latest, preview
    }

    public static class SchemeParams {
        public String protocol;
        public AppType appType;
        public String appId;
        public String scene;
        public VersionType versionType;
        public Map<String, Object> inspect;
        public String techType;
        public String launchFrom;
        public Map<String, Object> extra;
    }

    public final SchemeParams params;

    /**
     * The second argument is not used by the app's callers, which always pass null.
     */
    public SchemeBuilder(SchemeParams params, Object options) {
        this.params = params;
    }

    /**
     * Returns null when the protocol or the app id is missing.
     */
    public String gen() {
        if (params.protocol == null || params.appId == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(params.protocol).append("://")
                .append(params.appType == AppType.MICROAPP ? "microapp" : "microgame").append("?");
        append(builder, "app_id", params.appId);
        // The enum name is sent as is, so the value is lowercase: current, latest or preview.
        append(builder, "version_type", params.versionType == null ? null : params.versionType.name());
        append(builder, "scene", params.scene);
        append(builder, "tech_type", params.techType);
        append(builder, "launch_from", params.launchFrom);
        // Maps are written as JSON and then encoded, so {"a":1} becomes %7B%22a%22%3A1%7D.
        append(builder, "inspect", params.inspect == null ? null : new JSONObject(params.inspect).toString());
        append(builder, "extra", params.extra == null ? null : new JSONObject(params.extra).toString());
        return builder.substring(0, builder.length() - 1);
    }

    private static void append(StringBuilder builder, String key, String value) {
        if (value == null) {
            return;
        }
        try {
            // URLEncoder uses form encoding, so a space becomes "+".
            builder.append(key).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&");
        } catch (UnsupportedEncodingException e) {
            // Java requires UTF-8 on every platform, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
