/*
 * Maps host app ids to platform descriptions and picks which installed host app to target.
 * createPlatform turns an id into a subclass instance. Any id outside its cases gets the same
 * platform as "1128". getExistHostAppId starts from the configured host id and keeps it if that
 * package is installed or the tech type is "100". Otherwise it walks hostIds in order, skipping
 * the configured id and ids listed as compatible for the current app, and returns the first id
 * whose package is installed. Each install check is a PackageManager lookup through
 * isPackageInstalled.
 */
package app.host;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

import app.core.plugin.base.config.MiniApkConfig;

/**
 * @description 平台
 */
public abstract class IHostPlatform {
    /**
     * getExistHostAppId checks these in array order, so an earlier entry wins when several host
     * apps are installed.
     */
    public static String[] hostIds = new String[] {
        "1128", "13", "2329", "35", "1967", "1112"
    }; //宿主兼容的更新包id,优先级由高到低

    /**
     * Keyed by app id; host ids in the value array are passed over by the search for that app.
     */
    public static HashMap<String, String[]> compatibleIds = new HashMap<>();

    static {
        compatibleIds.put("YOUR_APP_ID", new String[]{"13", "35"});
    }

    public abstract String getId();

    public abstract String getAppName();

    public abstract String getPackageName();

    public abstract String getScheme();

    public abstract String getActivityName();

    /**
     * Ids that match no case, such as "999", fall to the default branch and behave like "1128".
     */
    public static IHostPlatform createPlatform(String id) {
        IHostPlatform platform;
        switch (id) {
            case "13":
                platform = new ToutiaoPlatform();
                break;
            case "1967":
                platform = new Platform1967();
                break;
            case "2329":
                platform = new Platform2329();
                break;
            case "35":
                platform = new Platform35();
                break;
            case "1112":
                platform = new Platform1112();
                break;
            case "1128":
                platform = new Platform1128();
                break;
            default:
                platform = new Platform1128();
                break;

        }
        return platform;
    }


    public static String getExistHostAppId(Context context) {
        String pluginAppId = MiniApkConfig.getHostId();
        MiniApkConfig.log("IHostPlatform", "getExistHostAppId: " + pluginAppId);
        IHostPlatform platform = IHostPlatform.createPlatform(pluginAppId);

        //如果插件包配置的宿主ID已经安装，则直接使用插件配置里的宿主ID
        if(isPackageInstalled(platform.getPackageName(),context)){
            return pluginAppId;
        }

        // With tech type "100" the configured id is kept even when its package is missing, so the
        // fallback search never runs.
        if("100".equals(MiniApkConfig.getTechType())){
            return pluginAppId;
        }

        for (int i = 0; i < hostIds.length; i++) {
            if(hostIds[i].equals(pluginAppId)){
                // The configured id was already probed above, so it is not checked twice.
                continue;
            }

            String hostId = hostIds[i];

            boolean compatible = false;
            //宿主兼容
            if (compatibleIds.containsKey(MiniApkConfig.getAppId())) {
                String[] strings = compatibleIds.get(MiniApkConfig.getAppId());
                for (int j = 0; j < strings.length; j++) {
                    if(strings[j].equals(hostId)){
                        compatible = true;
                        break;
                    }
                }
            }
            if (compatible) continue;

            //如果是插件支持的宿主中，检车是否存在
            IHostPlatform targetPlatform = IHostPlatform.createPlatform(hostIds[i]);
            MiniApkConfig.log("IHostPlatform", "getExistHostAppId: " + targetPlatform.getPackageName());

            if (isPackageInstalled(targetPlatform.getPackageName(),context)) {
                MiniApkConfig.log("IHostPlatform", "candidate: " + targetPlatform.getId());
                return targetPlatform.getId();
            }
        }

        // Reached when no other listed host is installed; the configured id comes back even though
        // its package was not found.
        return pluginAppId;
    }


    /**
     * NameNotFoundException leaves packageInfo null, so a missing package yields false instead of
     * an exception.
     */
    public static boolean isPackageInstalled(String packageName,Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

}
