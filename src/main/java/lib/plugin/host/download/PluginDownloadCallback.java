package lib.plugin.host.download;

import com.bytedance.stark.download.ApkUpdateCheckService;

import app.core.plugin.base.config.MiniApkConfig;
import lib.plugin.manager.core.fetch.DownloadCallback;

/**
 * Keeps a plugin download's result code in {@code status[0]} (1 is success) for the waiting
 * service.
 */
public class PluginDownloadCallback implements DownloadCallback {
    public final ApkUpdateCheckService service;
    /**
     * This is a one-element array shared with the caller, so the code written here is seen there.
     * It must hold at least one slot.
     */
    public final int[] status;

    public PluginDownloadCallback(ApkUpdateCheckService service, int[] status) {
        this.service = service;
        this.status = status;
    }

    @Override
    public void onResult(int code, String detail) {
        MiniApkConfig.logInfo("PluginDownloadCallback", "onResult: " + code + " " + detail);
        // Each result overwrites the one before; only the last code stays.
        status[0] = code;
    }
}
