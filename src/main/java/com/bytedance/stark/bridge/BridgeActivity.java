/*
 * Serves as an invisible entry point that turns an incoming intent into a bridge event and then
 * closes. An intent without a data URI is handed to BridgeEventRouter, or answered with result
 * code 1002 when the inherited getBridgeData() is empty. An intent with a data URI is read by its
 * msgType query parameter: "game_launch" and "game_quit" each send a JSON payload to a plugin
 * receiver through PluginManager.dispatch. "game_launch" also starts ApkUpdateCheckService when no
 * instance of it runs under this app's uid. Results that come back to this activity are passed on
 * through MiniApkConfig.sendResult.
 */
package com.bytedance.stark.bridge;

import app.core.plugin.base.config.MiniApkConfig;
import app.activity.BaseActivity;
import lib.plugin.host.bridge.router.BridgeEventRouter;
import app.tea.pluginmgr.PluginManager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.bytedance.stark.download.ApkUpdateCheckService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeActivity extends BaseActivity {

    /**
     * Passes every activity result through to MiniApkConfig.sendResult. A null data intent is
     * replaced by an empty Intent, so the receiver always gets a non-null intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MiniApkConfig
                .logInfo("BridgeActivity",
                        "onActivityResult: " + requestCode + " resultCode "
                                + resultCode);
        MiniApkConfig
                .sendResult(this, requestCode, resultCode, data == null ? new Intent() : data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pins the window to the top-left corner and shrinks it to 1x1 pixel, so the activity can
        // run without showing anything visible.
        Window window = getWindow();
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.height = 1;
        layoutParams.width = 1;
        window.setAttributes(layoutParams);


        MiniApkConfig.logInfo("BridgeActivity", "onCreate: ");

        Intent intent = getIntent();

        // The data URI decides which protocol is used. Without a URI the intent is treated as "v2"
        // and routed. With a URI it is treated as "v1" and parsed here by msgType.
        if (intent.getData() == null) {
            MiniApkConfig.logInfo("MiniApkEventHandler", "dispatchEvent: v2");
            // In the v2 branch this method does not call finish(). Closing the activity is left to
            // the router or to the sendResult path.
            if (!TextUtils.isEmpty(getBridgeData())) {
                BridgeEventRouter.route(this);
            } else {
                // 1002 is passed as both the request code and the result code when there is no
                // bridge data to route.
                MiniApkConfig.sendResult(this, 1002, 1002, new Intent());
            }
        } else {
            MiniApkConfig.logInfo("MiniApkEventHandler", "dispatchEvent: v1");
            Uri uri = intent.getData();
            String msgType = uri.getQueryParameter("msgType");
            MiniApkConfig.logInfo("V1EventHandler", "handlerEvent: msgType：" + msgType);
            // When the query parameter is missing, the activity finishes at once. This check also
            // keeps a null value out of the string switch below, which would otherwise throw.
            if (msgType == null) {
                MiniApkConfig.logError("V1EventHandler", "convertBridgeTask: msgType is null");
                finish();
                return;
            }
            switch (msgType) {
                case "game_launch":
                    // A JSONException from put is only printed. The dispatch below still runs,
                    // with whatever fields were added before the failure.
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("app_id", MiniApkConfig.getAppId());
                        jsonObj.put("host_id", MiniApkConfig.getHostId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PluginManager.dispatch(this, "com.bytedance.starkminiapk_plugins.bridge.PluginReceiverActivity",
                            "Common.GameLaunch", jsonObj.toString());


                    //下载插件
                    MiniApkConfig.logInfo("GameLaunchTask", "beforePluginOperation: ");
                    // Start the update check service only if it is not already running in this app
                    String serviceName = ApkUpdateCheckService.class.getName();
                    // Integer.MAX_VALUE asks for every running service. A match needs both this
                    // process's uid and the exact class name, so a service with the same name in
                    // another app does not count.
                    List<ActivityManager.RunningServiceInfo> runningServices =
                            ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                                    .getRunningServices(Integer.MAX_VALUE);
                    int myUid = android.os.Process.myUid();
                    boolean serviceRunning = false;
                    for (ActivityManager.RunningServiceInfo info : runningServices) {
                        if (info.uid == myUid && info.service.getClassName().equals(serviceName)) {
                            serviceRunning = true;
                            break;
                        }
                    }
                    if (!serviceRunning) {
                        MiniApkConfig.logInfo("GameLaunchTask", "beforePluginOperation: 没有下载进程");
                        ApkUpdateCheckService.startUpdateCheck(this);
                    } else {
                        MiniApkConfig.logInfo("GameLaunchTask", "beforePluginOperation: 有下载进程");
                    }
                    finish();
                    break;
                // The quit payload carries only app_id, with no host_id. The activity finishes
                // right after dispatching.
                case "game_quit":

                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        jsonObj2.put("app_id", MiniApkConfig.getAppId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PluginManager.dispatch(this, "com.bytedance.starkminiapk_plugins.bridge.PluginReceiverActivity",
                            "Common.GameQuit", jsonObj2.toString());

                    MiniApkConfig.logInfo("GameQuitTask", "afterPluginOperation: ");
                    finish();
                    break;
                // Any other msgType is ignored, and the activity simply closes.
                default:
                    finish();
                    break;
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MiniApkConfig.logInfo("BridgeActivity", "onDestroy");
    }
}
