/*
 * Implements PluginRequester by turning a plugin request into an HTTP POST with device and app
 * details in the query string. requestPlugin appends aid, device id, update version code, channel,
 * OS level, brand, model, ABI width and install id to url. It then posts the body gzip-compressed
 * through Utils.post and returns the response text. The Application comes from
 * MonitorManager.requester, so that field must hold a MorpheusRequester before requests run.
 */
package app.tea.morpheus;

import app.config.Utils;
import app.core.applog.AppLog;
import app.tea.device.AppConfig;
import app.tea.device.DeviceIdProvider;
import app.core.network.http.body.CompressType;
import app.core.plugin.MonitorManager;
import app.core.plugin.PluginRequester;
import app.core.plugin.base.config.MiniApkConfig;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

/**
 * 功能描述：插件请求发起
 */
public final class MorpheusRequester implements PluginRequester {

    public final Application application;

    public MorpheusRequester(Application application) {
        this.application = application;
    }

    @Override
    public String requestPlugin(int index, String url, byte[] body, String contentType) {
        if (TextUtils.isEmpty(DeviceIdProvider.getDeviceId())) {
            Log.e("MorpheusInitiator", "executePluginRequest: Teaagent is not success");
            return null;
        }

        // url must not already carry a query string, since "?" is appended unconditionally; with
        // aid 0 it becomes "<url>?aid=0&device_id=...".
        StringBuilder queryStr = (new StringBuilder(url + "?")).append("aid").append("=");
        queryStr.append(AppConfig.aid).append("&").append("device_id").append("=").append(DeviceIdProvider.getDeviceId())
                .append("&").append("update_version_code").append("=");
        // The cast throws ClassCastException outside the try if a different PluginRequester type
        // is registered.
        Context context = ((MorpheusRequester) MonitorManager.requester).application;
        // getVersionCode returns null when the UPDATE_VERSION_CODE meta-data is absent, and
        // unboxing null here throws, so the manifest must carry it as an integer.
        queryStr = queryStr.append(((Integer) this.getVersionCode(context)).intValue()).append("&").append("channel").append("=")
                .append(AppConfig.channel).append("&").append("os_api").append("=")
                .append(Build.VERSION.SDK_INT).append("&").append("device_platform").append("=")
                .append("android").append("&").append("device_brand").append("=")
                .append(Build.BRAND).append("&").append("device_type").append("=").append(Build.MODEL.replace(' ', '_')).append("&");
        // A primary ABI without "64" in its name (armeabi-v7a, armeabi, x86) reports 32. arm64-v8a
        // and x86_64 report 64.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!Build.SUPPORTED_ABIS[0].contains("64")) {
                queryStr = queryStr.append("host_abi").append("=").append(32);
            } else {
                queryStr = queryStr.append("host_abi").append("=").append(64);
            }
        } else if (!Build.CPU_ABI.contains("64")) {
            queryStr = queryStr.append("host_abi").append("=").append(32);
        } else {
            queryStr = queryStr.append("host_abi").append("=").append(64);
        }

        queryStr = queryStr.append("&").append("iid").append("=").append(AppLog.getInstallId());
        url = queryStr.toString();
        MiniApkConfig.log("MorpheusInitiator", "executePluginRequest: url：" + url);
        MiniApkConfig.log("MorpheusInitiator", "executePluginRequest: did：" + DeviceIdProvider.getDeviceId());
        byte[] responseByte;
        try {
            // Any Throwable from the post is caught and reported as a null result.
            responseByte = Utils.post(url, body, CompressType.GZIP, contentType, false);
            String response = "";
            if (responseByte != null) {
                // The bytes are decoded with the platform default charset. A null body becomes ""
                // rather than null, so callers can tell a failed call from an empty reply.
                response = new String(responseByte);
                Log.d("MorpheusInitiator", "executePluginRequest: response:" + response);
            }

            return response;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getPluginDid() {
        return "";
    }

    private Object getVersionCode(Context ctx) {
        Object versionCode = null;
        if (ctx != null) {
            try {
                PackageManager pm = ctx.getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                // metaData is null when the manifest has no meta-data at all; the exception is
                // caught and null is returned.
                versionCode = info.metaData.get("UPDATE_VERSION_CODE");
            } catch (Exception e) {
                versionCode = null;
            }

        }
        return versionCode;
    }
}
