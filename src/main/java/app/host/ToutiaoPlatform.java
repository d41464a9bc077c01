/*
 * Describes the host with id "13": its package name, URL scheme, shortcut activity class and
 * display name. IHostPlatform.createPlatform returns this class for that id.
 */
package app.host;

/**
 * @description 今日头条主平台
 */
public class ToutiaoPlatform extends IHostPlatform {
    @Override
    public String getActivityName() {
        return "com.bytedance.common.plugin.appbrand.AppbrandShortcutActivity";
    }

    @Override
    public String getScheme() {
        return "snssdk143";
    }

    @Override
    public String getPackageName() {
        return "com.ss.android.article.news";
    }

    @Override
    public String getId() {
        return "13";
    }

    @Override
    public String getAppName() {
        return "今日头条";
    }

}
