/*
 * Holds the aid and channel values appended to plugin request URLs.
 */
package app.tea.device;

public class AppConfig {

    /**
     * TODO 应用的aid，需替换为实际申请的值
     */
    public static int aid = 0;

    /**
     * 渠道号
     */
    public static String channel = "local_test";

}
