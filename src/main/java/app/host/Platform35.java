package app.host;

/**
 * @description 今日头条极速版平台
 */
public class Platform35 extends IHostPlatform {
    /**
     * Only the launch activity of host "13" is known; this host is given the same class name, which
     * MainActivity uses only when it resolves. getId must match the "35" case in createPlatform.
     */
    @Override
    public String getActivityName() {
        return "com.bytedance.common.plugin.appbrand.AppbrandShortcutActivity";
    }

    @Override
    public String getScheme() {
        // The scheme ends with the same digits getId returns and the class name carries.
        return "snssdk35";
    }

    @Override
    public String getPackageName() {
        // The host app's package, which is not derived from the scheme.
        return "com.ss.android.article.lite";
    }

    @Override
    public String getId() {
        return "35";
    }

    @Override
    public String getAppName() {
        return "今日头条极速版";
    }

}
