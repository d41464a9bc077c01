// Stand-in for the plugin manager's fetcher and downloader (the framework cannot be had).
package lib.plugin.manager.core.fetch;

import android.app.ActivityThread;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import lib.plugin.framework.log.DebugLog;

/**
 * Holds the plugin list last fetched (null until a fetch succeeds) and downloads plugin files.
 */
public class PluginManager {
    public static final String TAG = "PluginManager";

    private static final PluginManager INSTANCE = new PluginManager();

    volatile List<PluginEntry> plugins;

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The framework's configuration: the application it runs in.
     */
    public Context getConfig() {
        return ActivityThread.currentApplication();
    }

    public List<PluginEntry> getPlugins() {
        return plugins;
    }

    /**
     * Downloads the entry's file on a new thread into {@code dir} as {@code <package>-<version>.apk}
     * and tells the callback the outcome.
     */
    public void startDownload(final PluginEntry entry, int retry, final String dir, boolean wifiOnly,
                              final DownloadCallback callback) {
        new Thread(() -> {
            File target = new File(dir, entry.packageName + "-" + entry.version + ".apk");
            File temp = new File(dir, target.getName() + ".tmp");
            try {
                target.getParentFile().mkdirs();
                HttpURLConnection connection = (HttpURLConnection) new URL(entry.downloadUrl).openConnection();
                int status = connection.getResponseCode();
                if (status / 100 != 2) {
                    DebugLog.d(TAG, "download " + entry.downloadUrl + " -> " + status);
                    callback.onResult(status, "HTTP " + status);
                    return;
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                if (!temp.renameTo(target)) {
                    callback.onResult(DownloadCallback.FAILED, "rename failed: " + target);
                    return;
                }
                DebugLog.d(TAG, "downloaded " + target);
                callback.onResult(DownloadCallback.SUCCESS, target.getPath());
            } catch (Exception e) {
                temp.delete();
                DebugLog.d(TAG, "download failed: " + e);
                callback.onResult(DownloadCallback.FAILED, String.valueOf(e));
            }
        }, "plugin-download").start();
    }
}
