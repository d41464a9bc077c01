package app.tea.pluginmgr;

import app.core.plugin.base.config.MiniApkConfig;
import app.core.plugin.state.EventListener;
import app.core.plugin.state.PluginState;

public final class PluginStateListener implements EventListener {
    @Override
    public void onStateChanged(PluginState event) {
        MiniApkConfig.log("PluginManager", "onStateChanged: " + event.toString());
        // Only the installed state of the named plugin is matched, and nothing is done for it.
        if (event.state == PluginState.INSTALLED) {
            String pluginId = "com.bytedance.starkminiapk_plugins";
            if (pluginId.equals(event.pluginId)) {
            }
        }
    }

}
