package app.host;

/**
 * @description 番茄小说平台
 */
public class Platform1967 extends IHostPlatform {
    /**
     * Only the launch activity of host "13" is known; this host is given the same class name, which
     * MainActivity uses only when it resolves. getId must match the "1967" case in createPlatform.
     */
    @Override
    public String getActivityName() {
        return "com.bytedance.common.plugin.appbrand.AppbrandShortcutActivity";
    }

    @Override
    public String getScheme() {
        // This scheme ends with the same digits as getId, but its prefix is not snssdk.
        return "dragon1967";
    }

    @Override
    public String getPackageName() {
        // The host app's package, which is not derived from the scheme.
        return "com.dragon.read";
    }

    @Override
    public String getId() {
        return "1967";
    }

    @Override
    public String getAppName() {
        return "番茄小说";
    }

}
