package sdk.lib.stark.log;

/**
 * Where MiniApkConfig sends its log lines.
 */
public interface Logger {
    /**
     * Each level takes a tag, a message and a throwable, in the same form as the android.util.Log
     * calls.
     */
    void debug(String tag, String msg, Throwable tr);

    void info(String tag, String msg, Throwable tr);

    void warn(String tag, String msg, Throwable tr);

    void error(String tag, String msg, Throwable tr);
}
