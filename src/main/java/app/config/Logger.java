package app.config;

import android.util.Log;

/**
 * AppLog's own log; silent unless AppLogConfig.printLog turned it on.
 */
public class Logger {
    public static boolean enabled;

    public static void log(String msg, Throwable t) {
        if (enabled) {
            // Log.d accepts a null throwable, so plain messages pass null.
            Log.d("AppLog", msg, t);
        }
    }
}
