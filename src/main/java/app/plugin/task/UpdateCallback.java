/*
 * Finishes ShowUpdateWindowTask for each outcome. onReady installs the chosen APK using the task's
 * stored host and then completes, while onDismiss and onSkip only complete. Every path passes
 * task.host to the callback, so the task must have set host first.
 */
package app.plugin.task;

import java.io.File;

import app.download.ApkInstaller;

/**
 * @description 更新回调
 */
public class UpdateCallback implements ShowUpdateWindowTask.UpdateWindowListener {
    public final ShowUpdateWindowTask task;

    public final TaskCallback callback;

    public UpdateCallback(ShowUpdateWindowTask task, TaskCallback callback) {
        super();
        this.task = task;
        this.callback = callback;
    }

    @Override
    public void onReady(File file) {
        ApkInstaller.install(task.host, file);
        if (callback != null) {
            callback.onComplete(task.host);
        }
    }

    @Override
    public void onDismiss() {
        if (callback != null) {
            callback.onComplete(task.host);
        }
    }

    @Override
    public void onSkip() {
        if (callback != null) {
            callback.onComplete(task.host);
        }
    }
}
