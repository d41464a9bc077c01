/*
 * Requests the phone-state permission once, on first start on API 23 and above, then initializes
 * the logging, event, plugin and reporting SDKs and hands over to MainActivity. A flag in the
 * PermissionToCheck preferences ensures the request is made only once; later starts go straight to
 * initSdks. Every path through initSdks ends in startMainActivity, which finishes this activity,
 * so MainActivity always runs with these SDKs already set up.
 */
package com.bytedance.stark;

import app.core.applog.AppLog;
import sdk.lib.applog.AppLogConfig;
import sdk.lib.applog.header.AppLogDefaults;
import sdk.lib.monitor.SdkInitializer;
import sdk.lib.plugin.EventRegistry;
import app.core.plugin.Monitor;
import app.core.plugin.MonitorManager;
import app.core.plugin.base.config.MiniApkConfig;
import app.tea.device.AppConfig;
import app.tea.device.AppLogNoop;
import app.tea.device.DeviceIdProvider;
import app.tea.blacklist.DeviceBlackList;
import app.tea.report.TeaEventReporter;
import app.tea.morpheus.MorpheusCallback;
import app.tea.morpheus.MorpheusHolder;
import app.tea.morpheus.MorpheusRequester;
import app.tea.pluginmgr.PluginManager;
import app.tea.pluginmgr.PluginStateListener;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.stark.download.ApkUpdateCheckService;

import org.json.JSONException;

public class PermissionActivity extends Activity {

    public static String TAG = "PActivity";

    public void initSdks() {

        // 初始化Applog SDK
        Context context = getApplicationContext();
        // parseInt throws NumberFormatException if the aid is not numeric, which stops the rest of
        // initialization.
        AppConfig.aid = Integer.parseInt(MiniApkConfig.getAid());
        AppConfig.channel = MiniApkConfig.getChannel();

        DeviceIdProvider.prefs = context.getSharedPreferences("applog_stats", Context.MODE_PRIVATE);
        MiniApkConfig.logDebug("ApplogInitiator", "InitOnCreate: " + AppConfig.aid);
        MiniApkConfig.logDebug("ApplogInitiator", "InitOnCreate: " + AppConfig.channel);

        AppLogConfig config = new AppLogConfig(MiniApkConfig.getAid(), MiniApkConfig.getChannel());
        config.defaultHeaderInfo = AppLogDefaults.create();
        config.logger = new AppLogNoop();
        config.diskCache = false;
        config.sendLog = true;
        config.printLog = true;
        MiniApkConfig.logDebug("ApplogInitiator", "Use Encrypt: " + MiniApkConfig.isEncrypt());
        // The encrypt flag is set before AppLog.init so that init runs with it.
        AppLog.encrypt = MiniApkConfig.isEncrypt();
        AppLog.init(context, config);

        // 通知 AppLog 已经初始化
        DeviceIdProvider.initialized = true;

        // 初始化其他 SDK
        SdkInitializer.start();

        // 注册任务监听器
        EventRegistry.getInstance().listeners.remove(PluginManager.listener);
        PluginManager.listener = new PluginStateListener();
        EventRegistry.getInstance().listeners.add(PluginManager.listener);
        MorpheusHolder.callback = new MorpheusCallback();
        // The monitor must be set before the started check, because onFinish is called at once
        // only if the manager has already started.
        MonitorManager.monitor = MorpheusHolder.callback;
        if (MonitorManager.started) {
            Monitor monitor = MonitorManager.monitor;
            if (monitor != null) {
                monitor.onFinish();
            }
        }
        MonitorManager.register(new MorpheusRequester(getApplication()));

        TeaEventReporter teaEventReporter = TeaEventReporter.getInstance();
        teaEventReporter.context = context;
        // Test mode follows the app's debuggable flag, like MiniApkConfig.debug does.
        teaEventReporter.testMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        try {
            teaEventReporter.header.put("app_channel", "miniapk");
            teaEventReporter.header.put("app_version", ApkUpdateCheckService.getAppVersionName(this));
            teaEventReporter.header.put("os_name", "android");
            teaEventReporter.header.put("os_version", "" + Build.VERSION.SDK_INT);
            // 事件上报服务的 app id
            teaEventReporter.header.put("app_id", 0);
        } catch (JSONException e) {
            // The failure is only logged; header values put before the exception stay, and
            // initialization continues.
            e.printStackTrace();
        }

        // The blacklist is loaded before MainActivity starts and calls
        // DeviceBlackList.checkDevice.
        DeviceBlackList.loadBlackList(this);
        startMainActivity();
    }

    public void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing here takes this activity off the back stack, so Back from MainActivity does
        // not return to it.
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        MiniApkConfig.logDebug(TAG, "PermissionAcivity Start");
        super.onCreate(savedInstanceState);
        // 获取缓存的配置信息
        SharedPreferences sp = getSharedPreferences("PermissionToCheck", Context.MODE_PRIVATE);
        // 是否已检查权限
        boolean hadCheckPermission = sp.getBoolean("haveCheckPermission", false);
        MiniApkConfig.logDebug(TAG, "PActivity PActivity onCreate, haveCheck" + hadCheckPermission);
        // 写入缓存的配置信息
        sp.edit().putBoolean("haveCheckPermission", true).commit();
        // 首次启动时, 6.0及以上系统先申请读取手机状态的权限
        if (!hadCheckPermission) {
            // Below API 23, permissions are granted at install time, so no request is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permission = new String[]{"android.permission.READ_PHONE_STATE"};
                // Request code 100 is not checked in onRequestPermissionsResult; any result
                // continues initialization.
                requestPermissions(permission, 100);
            } else {
                // 初始化全部SDK 并跳转到 MainActivity
                initSdks();
            }
        } else {
            // 初始化全部SDK 并跳转到 MainActivity
            initSdks();
        }
    }

    @Override
    public void onDestroy() {
        MiniApkConfig.logDebug(TAG, "PermissionAcivity des");
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The SDKs start whether or not the permission was granted. The result only tells the code
        // when to go on, unless a recreated activity has already gone on.
        if (!isFinishing()) {
            initSdks();
        }
    }
}
