/*
 * Reports an app launch statistic event and then starts the plugin update check. startCheckUpdate
 * fills in the app id and host id extras and starts the service. onCreate works out which host app
 * to inspect and stores whether it is installed, and its version, in fields. onHandleIntent waits
 * briefly for the device id and builds the event from those fields. It merges the event with any
 * events left unsent in the "error_statistic" preferences, sends them in order, saves whatever
 * still failed, and finally calls ApkUpdateCheckService.checkAndDownloadPlugin.
 */
package com.bytedance.stark.download;

import app.core.applog.AppLog;
import app.config.AppContext;
import app.core.plugin.base.config.MiniApkConfig;
import app.host.IHostPlatform;
import app.tea.device.DeviceIdProvider;
import app.tea.report.TeaEventReporter;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;

import com.bytedance.starkminiapk.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateService extends IntentService {

  /**
   * Set in onCreate and read in onHandleIntent, which the IntentService lifecycle always runs
   * after onCreate.
   */
  public boolean hostInstalled = false;
  public String hostVersion = "";
  public String hostLaunchId = "";

  /**
   * Holds events that failed to send under the "old_statistic" key; onHandleIntent clears and
   * rewrites it through the shared editor.
   */
  public SharedPreferences statisticPrefs;
  public SharedPreferences.Editor statisticPrefsEditor;

  public CheckUpdateService() {
    super("CheckUpdateService");
  }

  public static void startCheckUpdate(Context context) {
    Intent service = new Intent(context, CheckUpdateService.class);
    String appId;
    // For tech type "100" the app id comes from a package name with exactly four dot-separated
    // parts: the third part with "cg_" removed, so "a.b.cg_123.d" gives "123". Any other part
    // count gives an empty id.
    if ("100".equals(MiniApkConfig.getTechType())) {
      String[] splitTemp = context.getPackageName().split("\\.");
      if (splitTemp.length == 4) {
        appId = splitTemp[2].replace("cg_", "");
      } else {
        appId = "";
      }
    } else {
      appId = MiniApkConfig.getAppId();
    }
    service.putExtra("com.bytedance.stark.download.extra.app_id", appId);
    service.putExtra("com.bytedance.stark.download.extra.host_id", MiniApkConfig.getHostId());
    // startForegroundService on API 26+ obliges the service to call startForeground soon after it
    // starts, which onCreate does.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      MiniApkConfig.log("CheckUpdateService", "New Service Api");
      context.startForegroundService(service);
    } else {
      MiniApkConfig.log("CheckUpdateService", "Old Service Api");
      context.startService(service);
    }
  }

  @Override public void onCreate() {
    super.onCreate();
    MiniApkConfig.log("CheckUpdateService", "onCreate: ");
    statisticPrefs = getSharedPreferences("error_statistic", Context.MODE_PRIVATE);
    statisticPrefsEditor = statisticPrefs.edit();
    // Android O以上版本会检查是否在规定时间内startForeground，所以这里需要设置。
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      nm.createNotificationChannel(new NotificationChannel(MiniApkConfig.getChannelName(), MiniApkConfig.getChannelName(), NotificationManager.IMPORTANCE_HIGH));
      startForeground(1, new Notification.Builder(this, MiniApkConfig.getChannelName()).build());
    }
    // Unless the single_host_support resource is "true", the host id is looked up from
    // IHostPlatform.getExistHostAppId. hostLaunchId is set only when that id differs from the
    // configured one and otherwise stays empty.
    String resolvedHostId = MiniApkConfig.getHostId();
    if (!MiniApkConfig.context
        .getString(R.string.single_host_support)
        .equals("true")) {
      resolvedHostId = IHostPlatform.getExistHostAppId(this);
    }
    if (!resolvedHostId.equals(MiniApkConfig.getHostId())) {
      hostLaunchId = resolvedHostId;
    }
    String packageName = IHostPlatform.createPlatform(resolvedHostId).getPackageName();
    PackageInfo packageInfo = null;
    // An unknown package is caught and leaves packageInfo null, so the host is recorded as not
    // installed with an empty version.
    try {
      packageInfo = getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    if (packageInfo != null) {
      hostInstalled = true;
      hostVersion = packageInfo.versionName;
    } else {
      hostInstalled = false;
      hostVersion = "";
    }
  }

  @Override public void onHandleIntent(@Nullable Intent intent) {
    int waitTime = 0;
    // Polls every 10 ms until DeviceIdProvider is initialized or 4000 ms of sleep has been
    // counted, then proceeds with whatever device id AppLog returns. An interrupted sleep adds
    // nothing to the count.
    while (!DeviceIdProvider.initialized && waitTime < 2 * 2000) {
      try {
        Thread.sleep(10);
        waitTime += 10;
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    MiniApkConfig.log("DeviceId", AppLog.getDeviceId());
    MiniApkConfig.log("InstallId", AppLog.getInstallId());
    String deviceId = AppLog.getDeviceId();
    AppContext appContext = AppLog.appContext;
    if (appContext != null) {
      appContext.setDeviceId(deviceId);
    }
    JSONObject params = new JSONObject();
    try {
      // Spaces in brand and model become underscores. A JSONException skips every key after the
      // one that failed.
      params.put("device_brand", Build.BRAND.replace(' ', '_'));
      params.put("device_type", Build.MODEL.replace(' ', '_'));
      params.put("host_id", MiniApkConfig.getHostId());
      params.put("host_launch_id", hostLaunchId);
      params.put("location", MiniApkConfig.getLocation());
      params.put("mp_id", MiniApkConfig.getAppId());
      params.put("os_version", Build.VERSION.SDK_INT);
      params.put("miniapk_version",
          ApkUpdateCheckService.getAppVersionName(this));
      params.put("tech_type", MiniApkConfig.getTechType());
      params.put("did", TeaEventReporter.getUniqueId());
      params.put("host_installed", hostInstalled ? 1 : 0);
      params.put("host_version", hostVersion);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // 尝试上报旧统计
    JSONArray statistic = null;
    // The stored events are read and the whole preferences file is cleared at once. Unparsable
    // JSON is replaced by an empty array, which drops those events.
    if (statisticPrefs.contains("old_statistic")) {
      String string = statisticPrefs.getString("old_statistic", null);
      MiniApkConfig.log("CheckUpdateService", "oldStatistic: " + string);
      statisticPrefsEditor.clear().apply();
      if (string != null) {
        try {
          statistic = new JSONArray(string);
        } catch (JSONException e) {
          // recover wrong statistic
          statistic = new JSONArray();
        }
      }
    }
    if (statistic == null) {
      statistic = new JSONArray();
    }
    // 尝试上报新的
    String current = TeaEventReporter.getInstance()
        .buildPayload("miniapk_launch", params);

    MiniApkConfig.log("CheckUpdateService", "current: " + current);
    // The new event is appended last, so older unsent events are retried first.
    statistic.put(current);
    MiniApkConfig.log("CheckUpdateService", "statistic.length: " + statistic.length());
    while (statistic.length() > 0) {
      MiniApkConfig.log("CheckUpdateService", "get old item");
      String data = null;
      try {
        data = statistic.getString(0);
      } catch (JSONException ignored) {
      }
      if (data == null) {
        statistic.remove(0);
        continue;
      }
      int i;
      // Each item gets up to three send attempts, and a throw counts as a failed attempt. If all
      // three fail, i ends at 0 and the outer loop stops, leaving that item and every later one in
      // the array. Null items are dropped without sending.
      for (i = 3; i > 0; i--) {
        MiniApkConfig.log("CheckUpdateService", "onHandleIntent: try: " + i);
        boolean send = false;
        try {
          send = TeaEventReporter.getInstance().send(data);
        } catch (Throwable e) {
          e.printStackTrace();
        }
        if (send) break;
      }
      if (i <= 0) break;
      statistic.remove(0);
    }
    // Items still unsent are saved for the next run. The update check below runs whether or not
    // reporting succeeded.
    if (statistic.length() > 0) {
      MiniApkConfig.log("CheckUpdateService", "error: " + statistic.toString());
      statisticPrefsEditor.putString("old_statistic", statistic.toString()).apply();
    } else {
      MiniApkConfig.log("CheckUpdateService", "onHandleIntent: success!");
    }

    // check update
    ApkUpdateCheckService.checkAndDownloadPlugin(this, intent);
  }
}
