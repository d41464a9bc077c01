// Stand-in for the monitoring SDK's entry point (the SDK cannot be had; nothing is monitored).
package sdk.lib.monitor;

import android.app.Application;

/**
 * Keeps the configuration given at init and whether the SDK was started.
 */
public class SdkInitializer {
    public static Application application;
    public static InitConfig config;
    public static boolean started;

    public static void init(Application app, InitConfig initConfig) {
        application = app;
        config = initConfig;
    }

    public static void start() {
        started = true;
    }
}
