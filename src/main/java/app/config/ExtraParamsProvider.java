package app.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra query parameters the app adds to every analytics request; empty unless the app puts some.
 */
public class ExtraParamsProvider {
    /**
     * Volatile so the double-checked lock publishes a fully built instance. The context argument
     * is not read.
     */
    private static volatile ExtraParamsProvider instance;
    /**
     * A plain HashMap with no locking, so writes and reads on different threads need their own
     * ordering.
     */
    public final Map<String, String> params = new HashMap<>();

    public static ExtraParamsProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (ExtraParamsProvider.class) {
                if (instance == null) {
                    instance = new ExtraParamsProvider();
                }
            }
        }
        return instance;
    }
}
