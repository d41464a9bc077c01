package app.log.core;

/**
 * The analytics service's URLs.
 */
public class AppLogUrls {
    /**
     * 配置拉取地址
     */
    public static final String URL_SETTINGS = "https://log-settings.example/service/2/log_settings/";

    /**
     * 批量事件上报地址
     */
    public static final String URL_APP_LOG = "https://log.example/service/2/app_log/";

    /**
     * 实时事件上报地址
     */
    public static final String URL_REALTIME_LOG = "https://rtlog.example/service/2/app_log/";
}
