package app.plugin.task;

import android.content.Intent;

import app.activity.BaseActivity;

/**
 * A bridge task: a step before the plugin gets the arguments and a step after, with the plugin's
 * result intent. Each step ends by calling its callback.
 */
public abstract class BasePluginTask {
    public final String taskName;

    public BasePluginTask(String taskName) {
        this.taskName = taskName;
    }

    /**
     * The router goes on only when callback.onComplete is called; a step that never calls it
     * leaves the bridge activity open.
     */
    public abstract void beforePluginOperation(BaseActivity currentHost, String taskArgs, TaskCallback callback);

    /**
     * intent is the one handed back to the caller, so extras put on it here reach the caller.
     */
    public abstract void afterPluginOperation(BaseActivity currentHost, String taskArgs, Intent intent,
                                              TaskCallback callback);
}
