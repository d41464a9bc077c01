/*
 * Plugin task named "Ad.PlayVideoAd". Before the plugin runs, it adds the configured ad ids to the
 * task arguments. Afterwards, it fills in a failure result when the plugin returned none. Both
 * hooks end by passing the same host to the callback, so the task chain goes on whether or not the
 * JSON work succeeded.
 */
package app.plugin.task;

import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.activity.BaseActivity;
import app.core.plugin.base.config.MiniApkConfig;

public class AdPlayerTask extends BasePluginTask {

    public AdPlayerTask() {
        super("Ad.PlayVideoAd");
    }

    @Override
    public void beforePluginOperation(BaseActivity currentHost, String taskArgs, TaskCallback callback) {
        try {
            MiniApkConfig.log("AdPlayerTask", "beforePluginOperation: " + taskArgs);
            // Malformed taskArgs throw here. The host keeps its previous args and the callback
            // still runs.
            JSONObject extra = new JSONObject(taskArgs);
            extra.put("adAppId", MiniApkConfig.getAdAppId());
            extra.put("adCodeId", MiniApkConfig.getAdCodeId());
            MiniApkConfig.log("AdPlayerTask", "beforePluginOperation: " + extra.toString());
            // The host's args become the original JSON plus adAppId and adCodeId; keys with those
            // names already in taskArgs are overwritten by put.
            currentHost.setTaskArgs(extra.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (callback != null) {
            callback.onComplete(currentHost);
        }
    }

    @Override
    public void afterPluginOperation(BaseActivity currentHost, String taskArgs, Intent intent, TaskCallback callback) {
        // A null intent gets no default result; only the callback runs.
        if (intent != null) {
            // A missing or empty result means the plugin reported nothing. A result with code -3,
            // message noplugin and both flags false is written, so the caller still reads JSON.
            if (TextUtils.isEmpty(intent.getStringExtra("miniapk_result"))) {
                JSONObject extra = new JSONObject();
                try {
                    extra.put("code", -3);
                    extra.put("message", "noplugin");
                    extra.put("success", false);
                    extra.put("complete", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("miniapk_result", extra.toString());
            }
        }

        if (callback != null) {
            callback.onComplete(currentHost);
        }
    }
}
