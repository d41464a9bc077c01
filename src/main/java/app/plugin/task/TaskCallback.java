package app.plugin.task;

import app.activity.BaseActivity;

/**
 * Called when a task step is done, so the bridge can go on.
 */
public interface TaskCallback {
    /**
     * currentHost is the activity the next step runs on.
     */
    void onComplete(BaseActivity currentHost);
}
