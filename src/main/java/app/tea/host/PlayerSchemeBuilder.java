package app.tea.host;

import android.content.Context;

import com.bytedance.starkminiapk.R;

import java.net.URLEncoder;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import app.core.plugin.base.config.MiniApkConfig;

public final class PlayerSchemeBuilder implements SchemeInfo {
    public final StringBuilder schemaBuilder;

    public PlayerSchemeBuilder(@NotNull Context context, @NotNull String protocol,@NotNull String scene) {
        super();

        schemaBuilder = new StringBuilder();

        try {
            JSONObject extra = new JSONObject();
            // The orientation resource must hold an integer; otherwise NumberFormatException
            // leaves the constructor.
            extra.put("orientation", Integer.parseInt(MiniApkConfig.context.getString(R.string.orientation)));
            extra.put("game_icon", MiniApkConfig.context.getString(R.string.icon_url));
            extra.put("game_name", MiniApkConfig.context.getString(com.bytedance.applog.R.string.app_name));
            extra.put("enter_from", "miniapk");

            JSONObject cloudInfo = new JSONObject();
            cloudInfo.put("extra", extra);
            cloudInfo.put("id", MiniApkConfig.getAppId());

            // The JSON is URL-encoded as UTF-8 so its braces and quotes travel as a single query
            // value.
            schemaBuilder.append(protocol).append("://").append("xground_player/play").append("?").append("cloud_game_info=").append(URLEncoder.encode(cloudInfo.toString(), "UTF-8"));
        } catch (Throwable thrown) {
            // Any failure, checked or not, aborts construction; checked exceptions are rethrown as
            // they are, not wrapped.
            throw sneakyThrow(thrown);
        }

    }


    @NotNull
    @Override
    public String getSchema() {
        return schemaBuilder.toString();
    }

    // rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
