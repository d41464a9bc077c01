package app.host;

/**
 * @description 抖音直播机构端平台
 */
public class Platform1112 extends IHostPlatform {
    /**
     * Only the launch activity of host "13" is known; this host is given the same class name, which
     * MainActivity uses only when it resolves. getId must match the "1112" case in createPlatform.
     */
    @Override
    public String getActivityName() {
        return "com.bytedance.common.plugin.appbrand.AppbrandShortcutActivity";
    }

    @Override
    public String getScheme() {
        // The scheme ends with the same digits getId returns and the class name carries.
        return "snssdk1112";
    }

    @Override
    public String getPackageName() {
        // The host app's package, which is not derived from the scheme.
        return "com.ss.android.ugc.live";
    }

    @Override
    public String getId() {
        return "1112";
    }

    @Override
    public String getAppName() {
        return "抖音直播机构端";
    }

}
