package app.host;

/**
 * @description 抖音极速版平台
 */
public class Platform2329 extends IHostPlatform {
    /**
     * Only the launch activity of host "13" is known; this host is given the same class name, which
     * MainActivity uses only when it resolves. getId must match the "2329" case in createPlatform.
     */
    @Override
    public String getActivityName() {
        return "com.bytedance.common.plugin.appbrand.AppbrandShortcutActivity";
    }

    @Override
    public String getScheme() {
        // The scheme ends with the same digits getId returns and the class name carries.
        return "snssdk2329";
    }

    @Override
    public String getPackageName() {
        // The host app's package, a separate package from the one of host "1128".
        return "com.ss.android.ugc.aweme.lite";
    }

    @Override
    public String getId() {
        return "2329";
    }

    @Override
    public String getAppName() {
        return "抖音极速版";
    }

}
