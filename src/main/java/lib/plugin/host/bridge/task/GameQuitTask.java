/*
 * The Common.GameQuit task's hooks do no work of their own. The before hook only completes the
 * callback, and the after hook logs first and then completes it. In both cases the host activity
 * is handed back, but only when a callback is given.
 */
package lib.plugin.host.bridge.task;

import android.content.Intent;

import app.activity.BaseActivity;
import app.core.plugin.base.config.MiniApkConfig;
import app.plugin.task.BasePluginTask;
import app.plugin.task.TaskCallback;

/**
 * Task "Common.GameQuit": only logs after the plugin has been told.
 */
public class GameQuitTask extends BasePluginTask {

    public GameQuitTask() {
        super("Common.GameQuit");
    }

    @Override
    public void beforePluginOperation(BaseActivity currentHost, String taskArgs, TaskCallback callback) {
        if (callback != null) {
            callback.onComplete(currentHost);
        }
    }

    @Override
    public void afterPluginOperation(BaseActivity currentHost, String taskArgs, Intent intent, TaskCallback callback) {
        MiniApkConfig.logInfo("GameQuitTask", "afterPluginOperation: ");
        if (callback != null) {
            callback.onComplete(currentHost);
        }
    }
}
