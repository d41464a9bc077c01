// Stand-in for the plugin framework's file helpers (the framework cannot be had).
package lib.plugin.framework.util;

import android.content.Context;

import java.io.File;

public class PluginUtils {
    /**
     * The folder downloaded plugin files go to: files/plugins of the app.
     */
    public static String getPluginDirectory(Context config) {
        return new File(config.getFilesDir(), "plugins").getPath();
    }
}
