/*
 * Receives progress reports from ApkUpdateCheckService and logs each one as the percentage, then
 * the bytes read over the channel's total bytes.
 */
package lib.plugin.host.download;

import com.bytedance.stark.download.ApkUpdateCheckService;

import app.core.plugin.base.config.MiniApkConfig;

/**
 * Logs the progress of an apk download.
 */
public class DownloadProgressListener implements ApkUpdateCheckService.ProgressListener {

    public void onProgress(ApkUpdateCheckService.ProgressReadableByteChannel channel, double percent, long bytesRead) {
        MiniApkConfig.log("DownloadProgressListener", "onProgress: " + percent + "% " + bytesRead + "/" + channel.totalBytes);
    }
}
