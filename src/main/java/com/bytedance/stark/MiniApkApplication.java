/*
 * Sets up global MiniApkConfig state and the monitoring SDK in attachBaseContext, so both exist
 * before onCreate or any activity runs; onCreate and onTerminate only log.
 */
package com.bytedance.stark;

import sdk.lib.monitor.InitConfig;
import sdk.lib.monitor.SdkInitializer;
import app.core.plugin.base.config.MiniApkConfig;
import sdk.lib.stark.log.LogcatLogger;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.Collections;
import java.util.List;

/**
 * 极速包案例入口 Application
 */
public class MiniApkApplication extends Application {

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // A debuggable build logs at VERBOSE level; otherwise only WARN and above are logged,
        // which is the threshold MainActivity checks before its warn call.
        MiniApkConfig.debug = (base.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0; // 初始化调试模式
        if (MiniApkConfig.debug) {
            MiniApkConfig.setLogLevel(Log.VERBOSE);
        } else {
            MiniApkConfig.setLogLevel(Log.WARN);
        }
        MiniApkConfig.logger = new LogcatLogger();
        List<String> excludedHosts = Collections.emptyList();
        InitConfig config = new InitConfig(null);
        config.logEnabled = true;
        config.crashEnabled = true;
        config.anrEnabled = true;
        config.networkEnabled = true;
        config.tracingEnabled = false;
        config.securityEnabled = false;
        config.privacyEnabled = false;
        config.heartbeatEnabled = true;
        config.maxRetryCount = 4;
        config.retryTimeoutMillis = 10000L;
        config.reportProxy = null;
        config.excludedHosts = excludedHosts;
        config.excludeCallback = null;
        // Only configures the SDK here; PermissionActivity.initSdks later calls
        // SdkInitializer.start.
        SdkInitializer.init(this, config);
        MiniApkConfig.context = base;
        // MainActivity's update check reads miniapk_last_day and miniapk_update_info from this
        // preferences file.
        MiniApkConfig.sharedPreferences = base.getSharedPreferences("miniapk_sp", MODE_PRIVATE);
        MiniApkConfig.editor = MiniApkConfig.sharedPreferences.edit();
    }

    @Override
    public void onCreate() {
        MiniApkConfig.logDebug("MiniApkApp#ABCD", "onCreate");
        super.onCreate();

    }

    @Override
    public void onTerminate() {
        MiniApkConfig.logDebug("MiniApkApp#ABCD", "onTerminate");
        super.onTerminate();

    }
}
