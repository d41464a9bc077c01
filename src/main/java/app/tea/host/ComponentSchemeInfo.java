/*
 * Builds launch parameters for a mini game or mini app and turns them into a jump scheme string
 * through SchemeBuilder. The constructor fills SchemeParams from MiniApkConfig and its arguments:
 * app id, tech type, scene, a version type chosen from verType, and an inspect map. That map holds
 * the launch source, location and the app's version name. It also nests a miniapk_extra map under
 * extra.event_extra holding the package name and cloud id. getSchema returns an empty string when
 * no scheme can be generated.
 */
package app.tea.host;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.stark.download.ApkUpdateCheckService;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import app.tea.plugin.SchemeBuilder;
import app.core.plugin.base.config.MiniApkConfig;

public final class ComponentSchemeInfo implements SchemeInfo {
    public SchemeBuilder.SchemeParams request;

    public ComponentSchemeInfo(@NotNull Context context, @NotNull String protocol, @NotNull String verType, @NotNull String scene) {
        super();

        String location = MiniApkConfig.getLocation();
        //额外参数
        Map<String, Object> gameInfo = new HashMap<>();
        // A null or empty configured location falls back to micro_game.
        if(TextUtils.isEmpty(location)){
            location = "micro_game";
        }
        gameInfo.put("launch_from", "miniapk");
        gameInfo.put("location", location);
        // biz_location carries the app's version name, not a place.
        gameInfo.put("biz_location", ApkUpdateCheckService.getAppVersionName(context));

        String appType = MiniApkConfig.getTechType();
        request = new SchemeBuilder.SchemeParams();
        request.protocol = protocol;
        request.appType = SchemeBuilder.AppType.MICROGAME;
        request.appId = MiniApkConfig.getAppId();
        request.scene = scene;
        request.versionType = SchemeBuilder.VersionType.current;
        request.inspect = gameInfo;
        request.techType = appType;
        request.launchFrom = "miniapk";

        // Tech type "1" switches the app type to mini app; any other value keeps mini game.
        // appType must be non-null for this call.
        if(appType.equals("1")){
            request.appType = SchemeBuilder.AppType.MICROAPP;
        }

        // Only "latest" and "preview" change the version type; any other string, such as "beta",
        // ends up as current.
        switch (verType) {
            case "latest": {
                request.versionType = SchemeBuilder.VersionType.latest;
                break;
            }
            case "current":
                request.versionType = SchemeBuilder.VersionType.current;
                break;
            case "preview":
                request.versionType =  SchemeBuilder.VersionType.preview;
                break;
            default:
                request.versionType = SchemeBuilder.VersionType.current;
                break;
        }

        // Resulting nesting is extra → event_extra → miniapk_extra, with launch_from, app_package
        // and ad_app_id at the innermost level.
        Map<String, Object> root = new HashMap<>();
        Map<String, Object> extra = new HashMap<>();
        Map<String, Object> event_extra = new HashMap<>();
        Map<String, Object> miniApkExtra = new HashMap<>();
        miniApkExtra.put("launch_from", "miniapk");
        miniApkExtra.put("app_package", context.getPackageName());
        miniApkExtra.put("ad_app_id", MiniApkConfig.getGameAppCloudId());
        event_extra.put("miniapk_extra", miniApkExtra);
        extra.put("event_extra", event_extra);
        root.put("extra", extra);

        request.extra = root;
    }


    @NotNull
    @Override
    public String getSchema() {
        // Both a null request and a null result from gen produce the empty string, so callers
        // never receive null.
        if (request != null) {
            SchemeBuilder schemeBuilder = new SchemeBuilder(request, null);
            String jumpSchema = schemeBuilder.gen();
            if (jumpSchema != null) {
                return jumpSchema;
            }
        }
        return "";
    }

}
