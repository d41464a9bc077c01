/*
 * Plugin task named "Common.ShowUpdateWindow". After the plugin runs, it looks for a cached APK in
 * the host's cache directory and offers it in a dialog when its version is newer than the running
 * app. Results go to an UpdateCallback. Confirming installs the file and completes, cancelling
 * just completes, and having no usable file completes through onSkip. A cached file whose version
 * is not newer is deleted before skipping.
 */
package app.plugin.task;

import android.content.Intent;

import com.bytedance.stark.download.ApkUpdateCheckService;

import java.io.File;

import app.activity.BaseActivity;
import app.widget.UiDialog;
import app.core.plugin.base.config.MiniApkConfig;

/**
 * @description 展示更新窗口的任务
 */
public class ShowUpdateWindowTask extends BasePluginTask {
    public BaseActivity host;

    public ShowUpdateWindowTask() {
        super("Common.ShowUpdateWindow");
    }

    @Override
    public void beforePluginOperation(BaseActivity currentHost, String taskArgs, TaskCallback callback) {
        MiniApkConfig.log("ShowUpdateWindowTask", "beforePluginOperation: ");

        if (callback != null) {
            callback.onComplete(currentHost);
        }
    }

    @Override
         public void afterPluginOperation(
             final BaseActivity currentHost, String taskArgs, Intent intent, final TaskCallback callback) {
        MiniApkConfig.log("ShowUpdateWindowTask", "afterPluginOperation: ");
        // Stored before anything else because UpdateCallback reads task.host, not the activity
        // passed here, when it installs and completes.
        host = currentHost;
        final UpdateWindowListener listener = new UpdateCallback(this, callback);
        final String packageName = currentHost.getPackageName();
        String appId = "";
        if ("100".equals(MiniApkConfig.getTechType())) {
            // For tech type "100" the id comes from the package name. For example, "a.b.cg_123.d"
            // splits into four parts, so part 2 is "cg_123", which becomes "123". Any other part
            // count leaves appId empty.
            String[] split = packageName.split("\\.");
            if (split.length == 4) {
                appId = split[2];
                appId = appId.replace("cg_", "");
            }
        } else {
            appId = MiniApkConfig.getAppId();
        }
        final File file = new File(currentHost.getCacheDir(), appId + ".apk");
        if (file.exists()) {
            String cacheVer = ApkUpdateCheckService.getArchiveVersionName(currentHost, file.getPath());
            MiniApkConfig.log("ShowUpdateWindowTask", "cacheVer: " + cacheVer);
            String hostVer = ApkUpdateCheckService.getAppVersionName(currentHost);
            // The dialog appears only when the cached version is newer than the installed one.
            // Returning here leaves completion to the dialog's buttons.
            if (!ApkUpdateCheckService.isLocalVersionNotOlder(cacheVer, hostVer)) {
                UiDialog.UpdateDialogBuilder builder = new UiDialog.UpdateDialogBuilder(currentHost);
                builder.title = "更新提示";
                builder.message = "新版本已经正准备好，是否立即使用?";
                builder.cancelable = true;
                builder.setNegativeText("取消");
                builder.positiveText = "确定";
                builder.setNegativeListener(new CancelClickListener(listener));
                builder.positiveListener = new InstallClickListener(listener, file);
                builder.create().show();
                return;
            } else {
                // delete
                file.delete();
            }
        }
        // Reached when there is no cached file or it was not newer.
        listener.onSkip();
    }

    /**
     * Outcomes reported by afterPluginOperation directly (onSkip) or by the dialog buttons
     * (onReady, onDismiss).
     */
    public interface UpdateWindowListener {
        void onReady(File file);

        void onDismiss();

        void onSkip();
    }
}
