// Stand-in for the plugin framework's debug log (the framework cannot be had).
package lib.plugin.framework.log;

import android.util.Log;

public class DebugLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
