/*
 * route reads the bridge data from the activity, picks a new task object by name, and chains the
 * two task steps through callbacks around one plugin dispatch. The result is sent, and the
 * activity finished, only from the after step's callback, so the activity stays open until the
 * task calls back. Both failure paths end the activity at once with an empty intent.
 */
package lib.plugin.host.bridge.router;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import app.activity.BaseActivity;
import app.core.plugin.base.config.MiniApkConfig;
import app.plugin.task.AdPlayerTask;
import app.plugin.task.BasePluginTask;
import app.plugin.task.ShowUpdateWindowTask;
import app.plugin.task.TaskCallback;
import app.plugin.task.VersionCheckTask;
import app.tea.pluginmgr.PluginManager;
import lib.plugin.host.bridge.task.GameLaunchTask;
import lib.plugin.host.bridge.task.GameQuitTask;

/**
 * Runs a v2 bridge request {"task": name, "args": text}: the task's before step, the plugin
 * with the arguments the task left, the task's after step with the result intent, and hands that
 * intent back to the caller. Unreadable data or an unknown task gives {@link #RESULT_UNKNOWN_TASK}.
 */
public class BridgeEventRouter {
    /**
     * Passed to sendResult, which only logs it; the result itself carries just the result code and
     * the intent.
     */
    public static final int REQUEST_CODE = 1001;
    public static final int RESULT_UNKNOWN_TASK = 1003;

    private static final String PLUGIN_RECEIVER = "com.bytedance.starkminiapk_plugins.bridge.PluginReceiverActivity";

    public static void route(final BaseActivity activity) {
        final String taskName;
        String args;
        try {
            JSONObject request = new JSONObject(activity.getBridgeData());
            // optString gives "" for a missing key, so a request without a task falls through to
            // the unknown-task path.
            taskName = request.optString("task");
            args = request.optString("args");
        } catch (JSONException e) {
            MiniApkConfig.logError("BridgeEventRouter", "route: bad bridge data " + e.getMessage());
            MiniApkConfig.sendResult(activity, REQUEST_CODE, RESULT_UNKNOWN_TASK, new Intent());
            return;
        }
        final BasePluginTask task = findTask(taskName);
        if (task == null) {
            MiniApkConfig.logError("BridgeEventRouter", "route: unknown task " + taskName);
            MiniApkConfig.sendResult(activity, REQUEST_CODE, RESULT_UNKNOWN_TASK, new Intent());
            return;
        }
        // Stored on the activity because the plugin step reads its arguments back from the host,
        // not from args, so a before step may change them there.
        activity.setTaskArgs(args);
        task.beforePluginOperation(activity, args, new TaskCallback() {
            @Override
            public void onComplete(BaseActivity host) {
                String taskArgs = host.getTaskArgs();
                MiniApkConfig.logInfo("BridgeEventRouter", "route: " + taskName + " args " + taskArgs);
                PluginManager.dispatch(host, PLUGIN_RECEIVER, taskName, taskArgs);
                // This same object reaches sendResult, so whatever the after step puts in it goes
                // back to the caller.
                final Intent result = new Intent();
                task.afterPluginOperation(host, taskArgs, result, new TaskCallback() {
                    @Override
                    public void onComplete(BaseActivity done) {
                        MiniApkConfig.sendResult(done, REQUEST_CODE, Activity.RESULT_OK, result);
                    }
                });
            }
        });
    }

    private static BasePluginTask findTask(String taskName) {
        // Each call builds a fresh task, so requests share no task instance.
        switch (taskName) {
            case "Ad.PlayVideoAd":
                return new AdPlayerTask();
            case "Common.VersionCheck":
                return new VersionCheckTask();
            case "Common.ShowUpdateWindow":
                return new ShowUpdateWindowTask();
            case "Common.GameLaunch":
                return new GameLaunchTask();
            case "Common.GameQuit":
                return new GameQuitTask();
            default:
                return null;
        }
    }
}
