/*
 * Before the Common.GameLaunch plugin operation, looks through the running services for an
 * ApkUpdateCheckService owned by this app's uid, and starts the update check only when none is
 * found. Either branch is logged. Both hooks then hand the host activity back to the callback when
 * one is given.
 */
package lib.plugin.host.bridge.task;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.bytedance.stark.download.ApkUpdateCheckService;

import java.util.List;

import app.activity.BaseActivity;
import app.core.plugin.base.config.MiniApkConfig;
import app.plugin.task.BasePluginTask;
import app.plugin.task.TaskCallback;

/**
 * Task "Common.GameLaunch": starts the update check service unless it already runs in this app.
 */
public class GameLaunchTask extends BasePluginTask {

    public GameLaunchTask() {
        super("Common.GameLaunch");
    }

    @Override
    public void beforePluginOperation(BaseActivity currentHost, String taskArgs, TaskCallback callback) {
        MiniApkConfig.logInfo("GameLaunchTask", "beforePluginOperation: ");
        // Each running service's component class name is compared with this, so the check follows
        // the class if it is renamed.
        String serviceName = ApkUpdateCheckService.class.getName();
        // Integer.MAX_VALUE asks for every running service the system will report.
        List<ActivityManager.RunningServiceInfo> runningServices =
                ((ActivityManager) currentHost.getSystemService(Context.ACTIVITY_SERVICE))
                        .getRunningServices(Integer.MAX_VALUE);
        int myUid = android.os.Process.myUid();
        boolean serviceRunning = false;
        for (ActivityManager.RunningServiceInfo info : runningServices) {
            // The uid is matched as well as the class name, so another app's service with the same
            // class does not count as running.
            if (info.uid == myUid && info.service.getClassName().equals(serviceName)) {
                serviceRunning = true;
                break;
            }
        }
        if (!serviceRunning) {
            MiniApkConfig.logInfo("GameLaunchTask", "beforePluginOperation: 没有下载进程");
            ApkUpdateCheckService.startUpdateCheck(currentHost);
        } else {
            MiniApkConfig.logInfo("GameLaunchTask", "beforePluginOperation: 有下载进程");
        }
        // The callback is optional. With a null one, the task finishes without telling anyone.
        if (callback != null) {
            callback.onComplete(currentHost);
        }
    }

    @Override
    public void afterPluginOperation(BaseActivity currentHost, String taskArgs, Intent intent, TaskCallback callback) {
        if (callback != null) {
            callback.onComplete(currentHost);
        }
    }
}
