/*
 * Brings a named plugin up to date and can also fetch a newer host APK. Work runs one intent at a
 * time on the IntentService worker thread. startUpdateCheck builds the ACTION_CHECK intent, and
 * onCreate enters the foreground on Android O and later to match the foreground start.
 * onHandleIntent first polls until device-id, monitor and plugin-config readiness flags are set,
 * each wait capped by a counter. It then compares the server plugin version with the local
 * PluginRegistry entry and, if the server is newer, downloads and loads the plugin.
 * checkAndDownloadPlugin compares the server's host version, through isLocalVersionNotOlder, with
 * the installed versionName. It caches a newer APK via downloadFile and records its path under the
 * "miniapk_update_info" preference.
 */
package com.bytedance.stark.download;

import lib.plugin.framework.log.DebugLog;
import lib.plugin.framework.model.PluginInfo;
import lib.plugin.framework.registry.PluginRegistry;
import lib.plugin.framework.util.PluginUtils;
import lib.plugin.manager.core.MiraMorpheusHelper;
import lib.plugin.manager.core.fetch.PluginEntry;
import lib.plugin.manager.core.fetch.PluginFetchTask;
import lib.plugin.manager.core.fetch.PluginManager;
import lib.plugin.manager.core.load.PluginLoader;
import app.core.plugin.base.config.MiniApkConfig;
import app.core.plugin.MonitorManager;
import lib.plugin.host.download.DownloadProgressListener;
import app.download.LatestVersionInfo;
import lib.plugin.host.download.PluginDownloadCallback;
import app.tea.device.DeviceIdProvider;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.MessageFormat;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ApkUpdateCheckService extends IntentService {

  /**
   * Action and extra keys shared between startUpdateCheck, which writes them, and onHandleIntent
   * and checkAndDownloadPlugin, which read them.
   */
  private static final String ACTION_CHECK = "com.bytedance.stark.download.action.check";

  private static final String EXTRA_APP_ID = "com.bytedance.stark.download.extra.app_id";
  private static final String EXTRA_HOST_ID = "com.bytedance.stark.download.extra.host_id";

  public ApkUpdateCheckService() {
    super("ApkUpdateCheckService");
  }

  /**
   * On API 26 and later, a service started with startForegroundService must call startForeground
   * soon after. This creates the notification channel and posts a blank notification with id 2 for
   * that purpose. The channel's id and name are the same value.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) getSystemService(
          Context.NOTIFICATION_SERVICE);
      String channelId = MiniApkConfig.getChannelName();
      String channelName = MiniApkConfig.getChannelName();
      NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

      notificationManager.createNotificationChannel(notificationChannel);
      Notification.Builder builder = new Notification.Builder(this, MiniApkConfig.getChannelName());
      Notification notification = builder.build();
      startForeground(2, notification);
    }
  }

  /**
   * Blocks the worker thread through several bounded waits and a possible plugin download. Only
   * intents with ACTION_CHECK do any work; a null intent or another action returns at once.
   */
  @Override
  public void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      final long startTime = System.currentTimeMillis();
      if (ACTION_CHECK.equals(action)) {
        // The counter grows by one per 1 ms sleep, so the loop ends after 60,000 iterations even
        // if the flag is never set. An interrupt skips the increment and retries.
        int deviceIdWaitTime = 0;
        while (!DeviceIdProvider.initialized) {
          try {
            if (deviceIdWaitTime >= 60 * 1000) {
              break;
            }
            Thread.sleep(1);
            deviceIdWaitTime++;
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        MiniApkConfig.logInfo("ApkUpdateCheckService",
                "onHandleIntent: ApplogInitiator.isInited(): " + DeviceIdProvider.initialized);
        int monitorWaitTime = 0;
        while (!MonitorManager.isReady()) {
          try {
            if (monitorWaitTime >= 60 * 1000) {
              break;
            }
            Thread.sleep(1);
            monitorWaitTime++;
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        MiniApkConfig.logInfo("ApkUpdateCheckService",
                "onHandleIntent: Morpheus.isInited(): " + MonitorManager.isReady());
        // Runs a plugin fetch synchronously on this thread, and only when the fetch manager has a
        // config. This fills the plugin list that is read below.
        PluginManager fetchManager = PluginManager.getInstance();
        if (fetchManager.getConfig() != null) {
          DebugLog.d(PluginManager.TAG, "syncFetchPlugins start");
          new PluginFetchTask(fetchManager, true).run();
        }
        // Polls every 100 ms, adding 100 to the counter each time. It gives up once the counter
        // reaches 60,000 or when the plugin config is reported as requested.
        int pluginConfigWaitTime = 0;
        while (!MiraMorpheusHelper.isPluginConfigRequested()) {
          try {
            if (pluginConfigWaitTime >= 60 * 1000) {
              break;
            }
            Thread.sleep(100);
            pluginConfigWaitTime += 100;
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        MiniApkConfig.logInfo("ApkUpdateCheckService",
                "onHandleIntent: MiraMorpheusHelper.alreadyRequestPluginConfig(): "
                        + MiraMorpheusHelper.isPluginConfigRequested());

        // The locally registered plugin gives the versionCode that the server's first plugin entry
        // is compared against.
        final PluginInfo pluginInfo = PluginRegistry.get(
                "com.bytedance.starkminiapk_plugins");
        MiniApkConfig.logInfo("ApkUpdateCheckService",
                "onHandleIntent: " + pluginInfo.toString());
        List<PluginEntry> pluginList = PluginManager.getInstance().getPlugins();
        // No download happens when the server list is null or empty, or when its first entry is
        // not newer. For example, server version 12 against local versionCode 12 keeps the local
        // plugin.
        if (pluginList == null || pluginList.size() == 0 || pluginList.get(0).version
                <= pluginInfo.versionCode) {
          if (pluginList != null) {
            MiniApkConfig.logInfo("ApkUpdateCheckService",
                    "onHandleIntent: local MainPlugin is high version:" + "Plugin Size:" + pluginList.size());
          } else {
            MiniApkConfig.logError("ApkUpdateCheckService",
                    "onHandleIntent: get server plugin info error");
          }
        } else {
          MiniApkConfig.logInfo("ApkUpdateCheckService",
                  "onHandleIntent: ver:" + pluginList.get(0).version);
          MiniApkConfig.logInfo("ApkUpdateCheckService",
                  "onHandleIntent: " + pluginList.get(0).downloadUrl);
          MiniApkConfig.logInfo("ApkUpdateCheckService",
                  "onHandleIntent: MainPlugin has new version");
          // status[0] starts at the sentinel -1000. The callback is given the array and writes the
          // outcome into it, which the polling loop below waits on. A value of 1 means success.
          int[] status = new int[]{-1000};
          PluginDownloadCallback callBack = new PluginDownloadCallback(this, status);
          PluginManager pluginManager = PluginManager.getInstance();
          List<PluginEntry> mPluginList = pluginManager.getPlugins();
          // Only the first entry whose packageName matches is downloaded. It is marked disabled
          // before startDownload is called.
          boolean downloadStarted = false;
          if (mPluginList != null) {
            for (PluginEntry item : mPluginList) {
              if (TextUtils.equals("com.bytedance.starkminiapk_plugins", item.packageName)) {
                item.enabled = false;
                pluginManager.startDownload(
                        item, 0, PluginUtils.getPluginDirectory(pluginManager.getConfig()), false,
                        callBack
                );
                downloadStarted = true;
                break;
              }
            }
          }
          // If no matching entry was found, the callback is told 902 directly. This sets status
          // off the sentinel, so the wait loop ends at once.
          if (!downloadStarted) {
            callBack.onResult(902, null);
          }

          // Waits up to 60,000 ms, in 100 ms steps, for the callback to change status from -1000.
          int downloadTime = 0;
          while (status[0] == -1000) {
            try {
              if (downloadTime >= 60 * 1000) {
                break;
              }
              Thread.sleep(100);
              downloadTime += 100;
              MiniApkConfig.logInfo("ApkUpdateCheckService",
                      "onHandleIntent: wait downloading plugin");
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }

          // The timeout is only logged. Status is still checked below and would still read -1000.
          if (downloadTime >= 60 * 1000) {
            MiniApkConfig.logError("ApkUpdateCheckService", "onHandleIntent: 下载插件超时");
          }

          // The plugin is loaded only when the download callback reports 1. Any other code,
          // including the sentinel left by a timeout, is only logged.
          if (status[0] == 1) {
            PluginLoader.getInstance().load("com.bytedance.starkminiapk_plugins");
          } else {
            MiniApkConfig.logError("ApkUpdateCheckService",
                    "onHandleIntent: 下载出错：" + status[0]);
          }

          MiniApkConfig.logInfo("ApkUpdateCheckService", "onHandleIntent: resume");
        }
      }
    }

  }

  /**
   * Static and synchronized, so only one caller at a time can run the compare-and-download
   * sequence. It returns early when the server gives no info or an empty version, and clears the
   * stored update path when the installed app is not older. Otherwise it keeps a cached
   * "<appId>.apk" only if that file's versionName equals the latest version. When it downloads, it
   * stores the path only on success. A cached file that already matches is neither downloaded
   * again nor written to the preference here.
   */
  public static synchronized void checkAndDownloadPlugin(Context context, Intent intent) {
    final String appId = intent.getStringExtra(EXTRA_APP_ID);
    final String hostId = intent.getStringExtra(EXTRA_HOST_ID);
    MiniApkConfig.logInfo("ApkUpdateCheckService", "app_id: " + appId);
    MiniApkConfig.logInfo("ApkUpdateCheckService", "host_id: " + hostId);
    LatestVersionInfo latestVersionInfo = fetchLatestVersion(appId, hostId);
    if (latestVersionInfo == null) {
      return;
    }

    String latestVer = latestVersionInfo.version;
    String downloadLink = latestVersionInfo.downloadLink;

    MiniApkConfig.logInfo("ApkUpdateCheckService", "latestVer: " + latestVer);
    if (TextUtils.isEmpty(latestVer)) {
      return;
    }
    String curVersion = getAppVersionName(
        context);

    MiniApkConfig.logInfo("ApkUpdateCheckService", "curVersion: " + curVersion);

    // A non-older local version means no update is pending, so any previously recorded APK path is
    // removed.
    if (isLocalVersionNotOlder(latestVer, curVersion)) {
      MiniApkConfig.editor.remove("miniapk_update_info").apply();
      return;
    }
    // The APK file is named after appId inside the app cache directory, so each appId keeps one
    // cached archive.
    File targetFile = new File(context.getCacheDir(), appId + ".apk");
    String localPath = targetFile.getPath();
    MiniApkConfig.logInfo("ApkUpdateCheckService", "localPath: " + localPath);
    boolean willDownloader = false;
    if (targetFile.exists()) {
      String cacheVer = getArchiveVersionName(context, localPath);
      MiniApkConfig.logInfo("ApkUpdateCheckService", "cacheVer: " + cacheVer);
      if (!latestVer.equals(cacheVer)) {
        targetFile.delete();
        willDownloader = true;
      }
    } else {
      willDownloader = true;
    }

    MiniApkConfig.logInfo("ApkUpdateCheckService", "willDownloader: " + willDownloader);

    if (willDownloader) {
      MiniApkConfig.logInfo("ApkUpdateCheckService", "download_link: " + downloadLink);
      if (downloadLink != null) {
        boolean downloaded = downloadFile(context, new DownloadProgressListener(),
                downloadLink, localPath);
        MiniApkConfig.logInfo("ApkUpdateCheckService", "downloaded: " + downloaded);
        if (downloaded) MiniApkConfig.editor.putString("miniapk_update_info", localPath).apply();
      }
    }

  }

  /**
   * Sends the current appId and hostId as extras. On O and later the service must be started in
   * the foreground, which onCreate answers with startForeground.
   */
  public static void startUpdateCheck(
      Context context) {
    Intent intent = new Intent(context, ApkUpdateCheckService.class);
    intent.setAction(ACTION_CHECK);
    intent.putExtra(EXTRA_APP_ID, MiniApkConfig.getAppId());
    intent.putExtra(EXTRA_HOST_ID, MiniApkConfig.getHostId());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      MiniApkConfig.logInfo("ApkUpdateCheckService", "New Service Api");
      context.startForegroundService(intent);
    } else {
      MiniApkConfig.logInfo("ApkUpdateCheckService", "Old Service Api");
      context.startService(intent);
    }

  }

  /**
   * Returns false only when latestVer is strictly newer, and true when both are equal, the local
   * one is newer, or a part cannot be parsed. Parts are compared left to right as integers. For
   * example, latest "1.3.0" against current "1.2.9": the first parts are 1 and 1, then 3 > 2
   * returns false. Versions with different part counts, such as "1.2" against "1.2.0", also return
   * false.
   */
  public static boolean isLocalVersionNotOlder(String latestVer, String curVer) {
    if (TextUtils.isEmpty(latestVer)) {
      return true;
    }
    if (curVer.equals(latestVer)) {
      return true;
    }
    String[] curParts = curVer.split("\\.");
    String[] latestParts = latestVer.split("\\.");
    if (curParts != null && latestParts != null) {
      if (curParts.length != latestParts.length) {
        MiniApkConfig
                .logInfo("ApkUpdateCheckService",
                        "长度不匹配");
        return false;
      } else {
        for (int i = 0; i < curParts.length; i++) {
          int latestNumber;
          int curNumber;
          try {
            latestNumber = Integer.parseInt(latestParts[i]);
            curNumber = Integer.parseInt(curParts[i]);
          } catch (NumberFormatException e) {
            MiniApkConfig.logInfo("ApkUpdateCheckService", "异常返回true");
            return true;
          }
          if (latestNumber > curNumber) {
            MiniApkConfig
                    .logInfo("ApkUpdateCheckService",
                            "服务器版本大于本地代码直接不匹配版本");
            return false;
          } else if (latestNumber < curNumber) {
            MiniApkConfig.logInfo("ApkUpdateCheckService",
                    "本地大于服务器版本则直接匹配");
            return true;
          }
        }

        // Reached only when all parts are numerically equal, for example "1.02" against "1.2".
        // Such versions are treated as not older.
        MiniApkConfig.logInfo("ApkUpdateCheckService", "异常返回true");
        return true;
      }
    } else {
      return false;
    }
  }

  /**
   * Returns the installed versionName of this app's package. It falls back to an empty string only
   * when the package lookup throws NameNotFoundException.
   */
  public static String getAppVersionName(Context context) {
    String verName = "";

    try {
      verName = context
          .getApplicationContext()
          .getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      MiniApkConfig.logError("", e.getMessage());
    }
    return verName;
  }

  /**
   * Reads versionName from an APK file on disk without installing it. Returns null when the
   * archive cannot be parsed.
   */
  public static String getArchiveVersionName(Context context, String filePath) {
    PackageManager pm = context.getPackageManager();
    PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
    if (packageInfo != null) {
      return packageInfo.versionName;
    } else {
      return null;
    }
  }

  /**
   * Returns true at once when filePath already exists, without checking what the file contains.
   * Otherwise it streams the response body into the file and returns false when space is short or
   * any exception occurs.
   */
  @SuppressLint("NewApi")
  public static boolean downloadFile(Context context, ProgressListener listener, String link,
      String filePath) {
    if (new File(filePath).exists()) {
      return true;
    } else {
      try {
        HttpURLConnection urlConnection = MiniApkConfig.openConnection(link);

        long totalBytes = urlConnection.getContentLength();
        ProgressReadableByteChannel readableByteChannel = new ProgressReadableByteChannel(
            Channels.newChannel(urlConnection.getInputStream()), totalBytes, listener);
        File outFile = new File(filePath);
        boolean requestAllocate;
        // On API 18 up to 25, the check compares the Content-Length with the free bytes of the
        // target directory. Below API 18 it skips the check, and on O and later it uses
        // StorageManager instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StatFs statFs = new StatFs(outFile.getParent());
            long freeBytes = statFs.getAvailableBytes();
            if (totalBytes > freeBytes) {
              requestAllocate = false;
            } else {
              requestAllocate = true;
            }
          } else {
            requestAllocate = true;
          }
        } else {
          // On O and later, the declared length is reserved with allocateBytes when it fits. An
          // IOException from the storage service counts as not enough space.
          StorageManager storageManager = (StorageManager) context
              .getSystemService(Context.STORAGE_SERVICE);

          try {
            requestAllocate = true;
            UUID uuid = storageManager.getUuidForPath(outFile);
            long allocatable = storageManager.getAllocatableBytes(uuid);
            if (totalBytes > allocatable) {
              requestAllocate = false;
            } else {
              storageManager.allocateBytes(uuid, totalBytes);
            }
          } catch (IOException iOException) {
            iOException.printStackTrace();
            requestAllocate = false;
          }
        }

        if (!requestAllocate) {
          return false;
        }
        FileOutputStream outputStream = new FileOutputStream(outFile);
        FileChannel fileChannel = outputStream.getChannel();

        long offset = 0;
        // 单次传输 8k
        long singleLen = 8192;
        // Above API 23 each transferFrom call is allowed to copy as much as the source supplies.
        // On older versions each call is capped at 8192 bytes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
          singleLen = Long.MAX_VALUE;
        }

        long transferBytes = 0L;
        // offset moves forward by the bytes written in the previous call. The loop stops when
        // transferFrom copies nothing, which is taken as the end of the stream.
        while (true) {
          offset += transferBytes;
          transferBytes = fileChannel.transferFrom(readableByteChannel, offset, singleLen);
          if (transferBytes <= 0L) {
            break;
          }
        }
        fileChannel.close();
        outputStream.close();
        return true;
      } catch (Exception exception) {
        exception.printStackTrace();
        return false;
      }
    }

  }

  /**
   * Builds the query URL from appId and hostId, reads the whole response as text and parses it as
   * JSON. Returns null on any exception or when the "download_link" or "version" field is missing.
   */
  public static LatestVersionInfo fetchLatestVersion(String appId, String hostId) {
    String queryUrl = MessageFormat.format(
        "https://update-service.example/starkminiapk/get_link?app_id={0}&host_id={1}", appId,
        hostId);
    MiniApkConfig.logInfo("ApkUpdateCheckService", "GetLatestVer: " + queryUrl);
    try {
      HttpURLConnection connection = MiniApkConfig.openConnection(queryUrl);
      if (connection != null) {
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(connection.getInputStream()));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          stringBuilder.append(line).append("\n");
        }
        String readBuffer = stringBuilder.toString();
        JSONObject jsonObject = new JSONObject(readBuffer);
        if (jsonObject.has("download_link") && jsonObject.has("version")) {
          String downloadLink = jsonObject.getString("download_link");
          String version = jsonObject.getString("version");
          return new LatestVersionInfo(downloadLink, version);
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return null;
  }

  /**
   * Wraps a source channel and counts the bytes passed through read, reporting progress on each
   * read that returns data. The listener must be a DownloadProgressListener, because read casts it
   * to that type.
   */
  public static final class ProgressReadableByteChannel implements ReadableByteChannel {

    public ReadableByteChannel source;
    public long totalBytes;
    public long bytesRead;
    public ProgressListener listener;

    public ProgressReadableByteChannel(ReadableByteChannel source, long totalBytes,
        ProgressListener listener) {
      this.listener = listener;
      this.totalBytes = totalBytes;
      this.source = source;
    }

    @Override
    public void close() throws IOException {
      source.close();
    }

    @Override
    public boolean isOpen() {
      return source.isOpen();
    }

    /**
     * Zero or end-of-stream reads, where the result is 0 or -1, are returned unchanged and not
     * reported.
     */
    @Override
    public int read(ByteBuffer buffer) throws IOException {
      int read = source.read(buffer);
      if (read > 0) {
        bytesRead += read;
        double percent = -1.0D;
        // The percent is -1.0 when the total length is unknown or not positive. Otherwise, for
        // example, 2,048 of 8,192 bytes gives 25.0.
        if (totalBytes > 0L) {
          percent = (double) bytesRead / totalBytes * 100.0D;
        }

        ((DownloadProgressListener) listener).onProgress(this, percent, bytesRead);
      }
      return read;
    }
  }

  /**
   * Carries no methods. It serves as the declared listener type, which read converts to
   * DownloadProgressListener.
   */
  public interface ProgressListener {

  }
}
