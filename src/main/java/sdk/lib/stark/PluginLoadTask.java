package sdk.lib.stark;

import com.bytedance.stark.MainActivity;

import app.core.plugin.base.config.MiniApkConfig;
import lib.plugin.manager.core.load.PluginLoader;

/**
 * Loads the installed plugin off the main thread while MainActivity goes on with the launch.
 */
public final class PluginLoadTask implements Runnable {
    public final MainActivity activity;

    public PluginLoadTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The line goes under the activity's log tag, so it sits with the rest of the launch log.
        MiniApkConfig.log(MainActivity.getLogTag(activity), "load plugin");
        // The plugin package name is fixed here.
        PluginLoader.getInstance().load("com.bytedance.starkminiapk_plugins");
    }
}
