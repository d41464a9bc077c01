/*
 * Logger that maps each level directly onto the matching android.util.Log call: debug to Log.d,
 * info to Log.i, warn to Log.w and error to Log.e. The tag, message and throwable are passed
 * through unchanged.
 */
package sdk.lib.stark.log;

import android.util.Log;

/**
 * Writes the app's log lines to logcat.
 */
public class LogcatLogger implements Logger {
    @Override
    public void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    @Override
    public void info(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    @Override
    public void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    @Override
    public void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
