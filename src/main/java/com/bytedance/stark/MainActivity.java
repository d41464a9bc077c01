/*
 * Checks that a host app is installed and then hands control to it through a scheme URI. onResume
 * logs the configured resource values, starts the update check service and picks the host
 * platform, either a fixed host id or an already installed host. If the host package is missing,
 * it shows an install prompt and stops; otherwise it starts a PluginLoadTask thread and a device
 * blacklist check. launchHost, checkUpdate and openScheme form the launch path: launchHost either
 * shows a version chooser or calls openScheme directly, and openScheme builds the URI, starts the
 * host and finishes this activity.
 */
package com.bytedance.stark;

import app.core.plugin.base.config.MiniApkConfig;
import sdk.lib.stark.CancelListener;
import sdk.lib.stark.CancelUpdateListener;
import sdk.lib.stark.ConfirmUpdateListener;
import sdk.lib.stark.InstallClickListener;
import sdk.lib.stark.MarketErrorListener;
import sdk.lib.stark.MiniApkConstants;
import sdk.lib.stark.PluginLoadTask;
import sdk.lib.stark.ResultListener;
import sdk.lib.stark.VersionClickListener;
import app.widget.UiDialog;
import app.host.IHostPlatform;
import sdk.lib.stark.log.Logger;
import app.tea.host.ComponentSchemeInfo;
import app.tea.host.HostRouterKt;
import app.tea.host.SchemeInfo;
import app.tea.blacklist.DeviceBlackList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.stark.download.CheckUpdateService;
import com.bytedance.starkminiapk.R;

import java.util.Calendar;

import kotlin.jvm.internal.Ref;

import org.jetbrains.annotations.Nullable;

public final class MainActivity extends Activity {

    /**
     * Null until onResume assigns it; launchHost and openScheme dereference it without a check, so
     * they rely on onResume having run first.
     */
    @Nullable
    public IHostPlatform host;

    /**
     * Holds the result of the package lookup from the latest onResume; when false, onResume
     * returns before plugin loading and the blacklist check.
     */
    public boolean hostInstalled;

    /**
     * Items for the chooser dialog in launchHost; a tap on one is handled by VersionClickListener.
     */
    public String[] versionTypes = {"preview", "latest", "current"};

    /**
     * Holds one empty entry until onResume replaces it with six display names.
     */
    public String[] hostNames = {""};

    /**
     * Nothing in the app sets this field, so it stays 0 and onResume takes the normal start path.
     */
    public int launchFlag;

    public final String logTag = "MainActivity#ABCD";

    /**
     * If this package is installed, launchHost shows the version chooser instead of opening the
     * host scheme directly.
     */
    public final String mockPluginPackage = "com.starksdk.miniapk.mockplugin";

    /**
     * Static forwarders take the activity as an explicit argument, so code that holds only a
     * MainActivity reference can read these fields or trigger the launch steps.
     */
    public static final String[] getVersionTypes(MainActivity activity) {
        return activity.versionTypes;
    }

    public static final String[] getHostNames(MainActivity activity) {
        return activity.hostNames;
    }

    public static final String getLogTag(MainActivity activity) {
        return activity.logTag;
    }

    public static final void callLaunchHost(MainActivity activity) {
        activity.launchHost();
    }

    public static final void callCheckUpdate(MainActivity activity) {
        activity.checkUpdate();
    }

    public static final void callOpenScheme(MainActivity activity, String scheme, String filePath) {
        activity.openScheme(scheme, filePath);
    }

    @Override
    public void onResume() {
        super.onResume();
        MiniApkConfig.logDebug(logTag, "onResume");
        // This branch opens an ad deep link and finishes without any host checks.
        if (launchFlag == 1) {

            String gameId =
                    getResources().getString(R.string.game_app_id);

            // 格式如 starkminiapk + _ + {真实的应用 ID} + ://ad?adAppId={实际的收益 AppId}&adCodeId={实际的收益 CodeId}
            final Uri uri = Uri.parse("starkminiapk_" + gameId + "://ad"
                    + "?adAppId=" + "YOUR_AD_APP_ID"
                    + "&adCodeId=" + "YOUR_AD_CODE_ID"
                    + "&file=check_ad_0.txt");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));

            finish();
        } else {

            MiniApkConfig.logInfo(logTag, "AppName: " + getResources().getString(com.bytedance.applog.R.string.app_name));
            MiniApkConfig.logInfo(logTag, "AppVersion: " + getResources().getString(R.string.app_version));
            MiniApkConfig.logInfo(logTag, "GameAppId: " + getResources().getString(R.string.game_app_id));
            MiniApkConfig.logInfo(logTag, "GameVerType: " + getResources().getString(R.string.game_ver_type));
            MiniApkConfig.logInfo(logTag, "GameTechType: " + getResources().getString(R.string.game_tech_type));
            MiniApkConfig.logInfo(logTag, "GameAppCloudId: " + getResources().getString(R.string.game_app_cloud_id));
            MiniApkConfig.logInfo(logTag, "GameChannel: " + getResources().getString(R.string.game_channel));
            MiniApkConfig.logInfo(logTag, "UnionId: " + getResources().getString(R.string.union_id));
            MiniApkConfig.logInfo(logTag, "UnionAdId: " + getResources().getString(R.string.union_ad_id));
            MiniApkConfig.logInfo(logTag, "Location: " + getResources().getString(R.string.location));
            MiniApkConfig.logInfo(logTag, "HostId: " + getResources().getString(R.string.host_id));
            MiniApkConfig.logInfo(logTag, "BuildNumber: " + getResources().getString(R.string.build_number));

            // IsDebug is a fixed literal here and is not read from MiniApkConfig.debug.
            MiniApkConfig.logInfo(logTag, "IsDebug: false");
            MiniApkConfig.logInfo(logTag, "IsEncrypt: " + getString(R.string.encrypt));

            // The update check starts before host resolution, so it runs even when the host turns
            // out to be missing.
            CheckUpdateService.startCheckUpdate(this);

            // Only the exact string "true" selects the fixed host id; any other value, "TRUE"
            // included, picks from the hosts already installed on the device.
            String shouldUseFixedHost = MiniApkConfig.context.getString(R.string.single_host_support);
            if (!shouldUseFixedHost.equals("true")) {
                host = IHostPlatform.createPlatform(IHostPlatform.getExistHostAppId(this));
            } else {
                host = IHostPlatform.createPlatform(MiniApkConfig.getHostId());
            }
            hostNames = new String[]{
                    "Douyin", // 抖音
                    "Douyinlite", // 抖音极速版
                    "DouyinLive", // 抖音直播机构端
                    "Toutiao", // 头条
                    "Toutiaolite", // 头条极速版
                    "Tomato", // 番茄小说
            };

            final boolean packageInstalled;
            {// 这里检查宿主是否安装
                String packageName = host.getPackageName();
                PackageInfo packageInfo = null;
                try {
                    // NameNotFoundException is swallowed, so packageInfo stays null, which is read
                    // as "not installed".
                    packageInfo = getPackageManager().getPackageInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                packageInstalled = packageInfo != null;
                // 宿主没安装则不能拉起本工程 需要先安装好宿主.
                if (!packageInstalled) {
                    String hostAppName = host.getAppName();
                    String hostAppPackage = host.getPackageName();
                    String message = "需要安装：" + hostAppName;
                    String title;
                    {
                        ApplicationInfo applicationInfo = getApplicationInfo();
                        int labelRes = applicationInfo.labelRes;
                        String label;
                        // A labelRes of 0 means the label was given as a plain string rather than
                        // as a resource.
                        if (labelRes == 0) {
                            label = applicationInfo.nonLocalizedLabel.toString();
                        } else {
                            label = getString(labelRes);
                        }
                        if ("".equals(label)) {// 应用名为空时的默认标题
                            label = "游戏提示";
                        }
                        // Removes "(AD)" in any letter case, so "My Game(ad)" becomes "My Game".
                        title = label.replaceAll("(?i)\\(AD\\)", "");
                    }
                    MiniApkConfig.logDebug(logTag, "promptInstallHostApp AlertDialog");
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                    alertDialog.setTitle(title);
                    alertDialog.setMessage(message);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // getDrawable(int, Theme) exists only from API 21, so older devices get
                        // the dialog without an icon.
                        alertDialog.setIcon(getResources().getDrawable(R.mipmap.ic_launcher, getTheme()));
                    }
                    alertDialog.setPositiveButton("前往安装", new InstallClickListener(MainActivity.this, hostAppName, hostAppPackage));
                    alertDialog.setOnCancelListener(new CancelListener(MainActivity.this));
                    alertDialog.show();
                }
            }
            hostInstalled = packageInstalled;
            if (!hostInstalled) {
                Logger logger = MiniApkConfig.logger;
                if (logger != null && MiniApkConfig.logLevel <= Log.WARN) {
                    logger.warn(logTag, "host app not installed.", null);
                }
                // The install dialog stays on screen, but nothing else starts until a later
                // onResume finds the host.
                return;
            }
            // Plugin loading runs on a separate thread to keep it off the main thread.
            new Thread(new PluginLoadTask(MainActivity.this)).start();

            DeviceBlackList.checkDevice(MainActivity.this, new ResultListener(MainActivity.this)); // 检测是否是黑名单设备
        }
    }

    @Override
    public void onNewIntent(@Nullable final Intent intent) {
        super.onNewIntent(intent);
        // Every new intent delivered to this activity relaunches the host.
        launchHost();
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        MiniApkConfig.logDebug(logTag, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        MiniApkConfig.logDebug(logTag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MiniApkConfig.logDebug(logTag, "onActivityResult: Return Call Game");
        // Relaunches the host for any returning result, whatever the request or result code.
        launchHost();
    }

    public final void launchHost() {
        final String choiceTag = "选择拉起的版本";
        final AlertDialog dialog;
        {
            PackageInfo packageInfo;
            try {
                packageInfo = getPackageManager().getPackageInfo(mockPluginPackage, 0);
            } catch (PackageManager.NameNotFoundException e) {
                packageInfo = null;
            }
            boolean isMiniApkMock = packageInfo != null;
            if (isMiniApkMock) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                dialog = dialogBuilder
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle(choiceTag)
                        .setItems(versionTypes, new VersionClickListener(MainActivity.this))
                        .create();
                // Touches outside the dialog do not dismiss it, so an item must be picked for the
                // launch to go on.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                // 未安装 mock 插件时直接用宿主的 Scheme 拉起当前版本
                String scheme = host.getScheme();
                // An empty filePath makes openScheme fall back to the game_ver_type resource.
                openScheme(scheme, "");
            }
        }
    }

    /**
     * miniapk_last_day defaults to -1, which never equals a day of month (1 to 31), so the first
     * check always looks for stored update info.
     */
    public final void checkUpdate() {
        // 获取当前天
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // 判断是否为同一天, 如果不是就提示更新
        if (day != MiniApkConfig.sharedPreferences.getInt("miniapk_last_day", -1)) {
            // 获取更新信息
            final Ref.ObjectRef<String> updateInfo = new Ref.ObjectRef<String>();
            updateInfo.element = MiniApkConfig.sharedPreferences.getString("miniapk_update_info", null);
            if (updateInfo.element != null) {
                // 建立好dialog准备
                UiDialog.UpdateDialogBuilder builder = new UiDialog.UpdateDialogBuilder(this);
                builder.title = "更新提示";
                builder.message = "新版本已经正准备好，是否立即使用?";
                builder.cancelable = true;
                builder.setNegativeText("取消");
                builder.positiveText = "确定";
                // Both listeners receive the current day. The method returns without calling
                // launchHost, so once the dialog is shown, continuing the launch is up to these
                // listeners.
                builder.setNegativeListener(new CancelUpdateListener(this, day));
                builder.positiveListener = new ConfirmUpdateListener(this, day, updateInfo);
                builder.create().show();
                return;
            }
        }
        // 放行
        launchHost();
    }

    @Nullable
    public final IHostPlatform getHost() {
        return this.host;
    }

    public final void setHost(@Nullable IHostPlatform host) {
        this.host = host;
    }

    public static final void goToMarket(MainActivity activity, Context context, final String gameName, final String packageName) {
        MiniApkConfig.logDebug(activity.logTag, "goToMarket");
        final String marketErrorTag = "系统错误，\n请自行安装：";
        String marketErrorStr = marketErrorTag + gameName;

        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException anfe) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle("糟糕");
            alertDialog.setMessage(marketErrorStr);
            alertDialog.setPositiveButton("确定", new MarketErrorListener(activity));
            activity.setCancelHandler(alertDialog);
            alertDialog.show();
        }
    }

    public final void setCancelHandler(AlertDialog.Builder alertDialog) {
        alertDialog.setOnCancelListener(new CancelListener(MainActivity.this));
    }

    public final void openScheme(String scheme, String filePath) {
        //如果用户没有选择版本或者选择空版本，默认用当前包的版本
        boolean noVersion = true;
        // noVersion stays true for null, "" or all-blank input: "  " uses game_ver_type, while
        // "latest" is used as given.
        if (filePath != null) {
            for (int i = 0; i < filePath.length(); i++) {
                char ch = filePath.charAt(i);
                // 整个字符串都是空白字符的情况也算空版本
                if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                    noVersion = false;
                    break;
                }
            }
        }
        String versionOfGame;
        if (noVersion) {
            versionOfGame = MiniApkConfig.context.getString(R.string.game_ver_type);
        } else {
            versionOfGame = filePath;
        }
        SchemeInfo info = HostRouterKt.createSender(
                this,
                host.getId(),
                scheme,
                versionOfGame,
                MiniApkConstants.DEFAULT
        );
        final Uri uri_scheme = Uri.parse(info.getSchema());
        MiniApkConfig.logDebug(logTag, "schema:" + info.getSchema());

        Intent goIntent = new Intent(Intent.ACTION_VIEW, uri_scheme);
        MiniApkConfig.logDebug(logTag, "schema url:" + uri_scheme);

        // NEW_TASK lets the host start in its own task, separate from this activity's.
        goIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // For component-style scheme info, the intent is pinned to the host's activity class and
        // is not resolved by URI alone.
        if (info instanceof ComponentSchemeInfo) {
            goIntent.setClassName(
                    host.getPackageName(),
                    host.getActivityName()
            );
        }

        // The first path needs the intent to resolve and a host id other than the two listed;
        // those two ids always take the second path.
        if (getPackageManager().resolveActivity(goIntent, PackageManager.MATCH_DEFAULT_ONLY) != null && !"1967".equals(host.getId()) && !"35".equals(host.getId())) {
            MiniApkConfig.logDebug(logTag, " go 1");
            startActivity(goIntent);
            finish();
        } else {
            MiniApkConfig.logDebug(logTag, " go 2");
            // This second intent carries no class name, so the system resolves it from the URI
            // alone.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri_scheme);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If nothing handles the URI, the host's market page is offered instead.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Returns without finish, so the activity stays alive to show the market or error
                // dialog.
                goToMarket(this, this, host.getAppName(), host.getPackageName());
                return;
            }
            finish();
        }
    }
}
