/*
 * Plugin task named "Common.VersionCheck". After the plugin runs, it reports whether a newer
 * cached APK is waiting. needsUpdate compares the version of the appId-named APK in the cache
 * directory with the running app's version. afterPluginOperation writes the answer as a needUpdate
 * flag into the intent's miniapk_result extra and then completes the callback. The before hook
 * only continues the chain.
 */
package app.plugin.task;

import android.content.Context;
import android.content.Intent;

import com.bytedance.stark.download.ApkUpdateCheckService;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.activity.BaseActivity;
import app.core.plugin.base.config.MiniApkConfig;

/**
 * @description 检测版本的任务
 */
public class VersionCheckTask extends BasePluginTask {
    public BaseActivity host;

    public VersionCheckTask() {
        super("Common.VersionCheck");
    }

    @Override
    public void beforePluginOperation(BaseActivity currentHost, String taskArgs, TaskCallback callback) {
        if (callback != null) {
            callback.onComplete(currentHost);
        }
    }

    @Override
    public void afterPluginOperation(final BaseActivity currentHost, String taskArgs, Intent intent,
                                     TaskCallback callback) {
        MiniApkConfig.log("VersionCheckTask", "afterPluginOperation: ");
        host = currentHost;

        JSONObject ret = new JSONObject();
        // A null host yields needUpdate false without touching the cache directory.
        if (host == null) {
            MiniApkConfig.log("VersionCheckTask", "afterPluginOperation: data error");
            try {
                ret.put("needUpdate", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                ret.put("needUpdate", needsUpdate(host));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Replaces any result the plugin left in the intent; intent must be non-null here.
        intent.putExtra("miniapk_result", ret.toString());

        if (callback != null) {
            callback.onComplete(currentHost);
        }
    }

    // 判断是否需要更新，如果需要更新，返回true
    public static boolean needsUpdate(Context context) {
        // Unlike ShowUpdateWindowTask, the file name always uses the configured app id, even for
        // tech type "100".
        File cacheFile = new File(context.getCacheDir(), MiniApkConfig.getAppId() + ".apk");
        if (cacheFile.exists()) {
            String cacheVer = ApkUpdateCheckService.getArchiveVersionName(context, cacheFile.getPath());
            MiniApkConfig.log("VersionCheckTask", "cacheVer: " + cacheVer);
            String hostVer = ApkUpdateCheckService.getAppVersionName(context);
            // True only when the cached version is newer than the installed one; a missing file
            // gives false. Nothing is deleted here, unlike the update window task.
            if (!ApkUpdateCheckService.isLocalVersionNotOlder(cacheVer, hostVer)) {
                return true;
            }
        }
        return false;
    }
}
