/*
 * Holds a static EventListener slot; dispatch ignores its arguments except path, which it only
 * includes in a warning log.
 */
package app.tea.pluginmgr;

import app.core.plugin.base.config.MiniApkConfig;
import app.core.plugin.state.EventListener;

import android.content.Context;

/**
 * 功能描述：插件管理
 */
public class PluginManager {
    public static EventListener listener;

    public static void dispatch(Context context, String host, String path, String data) {
        MiniApkConfig.warn("PluginManager", "dispatchMsgToPlugin: plugin do not prepared, Event:" + path);
    }
}
