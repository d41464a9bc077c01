// Stand-in for the plugin manager's plugin list request (the framework cannot be had).
package lib.plugin.manager.core.fetch;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.plugin.MonitorManager;
import app.core.plugin.PluginRequester;
import lib.plugin.framework.log.DebugLog;
import lib.plugin.framework.registry.PluginRegistry;
import lib.plugin.manager.core.MiraMorpheusHelper;

/**
 * Asks the server for the plugin list through the registered requester, with the installed
 * plugins in the body, and keeps the answer in the manager. The config counts as requested
 * afterwards, whatever the outcome.
 */
public class PluginFetchTask implements Runnable {
    public static final String URL = "https://plugins.example/api/plugin/config/v2/";

    public final PluginManager manager;
    public final boolean sync;

    public PluginFetchTask(PluginManager manager, boolean sync) {
        this.manager = manager;
        this.sync = sync;
    }

    @Override
    public void run() {
        try {
            PluginRequester requester = MonitorManager.requester;
            if (requester == null) {
                DebugLog.d(PluginManager.TAG, "fetch: no requester");
                return;
            }
            JSONArray installed = new JSONArray();
            for (Map.Entry<String, ?> item : PluginRegistry.getAll().entrySet()) {
                installed.put(new JSONObject().put("packagename", item.getKey()).put("version_code", item.getValue()));
            }
            JSONObject body = new JSONObject().put("did", requester.getPluginDid()).put("plugins", installed);
            String response = requester.requestPlugin(0, URL, body.toString().getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8");
            DebugLog.d(PluginManager.TAG, "fetch response: " + response);
            if (response == null || response.isEmpty()) {
                return;
            }
            JSONArray list = new JSONObject(response).getJSONObject("data").getJSONArray("plugins");
            List<PluginEntry> plugins = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                plugins.add(new PluginEntry(item.getString("packagename"), item.getInt("version_code"),
                        item.optString("url")));
            }
            manager.plugins = plugins;
        } catch (Exception e) {
            DebugLog.d(PluginManager.TAG, "fetch failed: " + e);
        } finally {
            MiraMorpheusHelper.setPluginConfigRequested(true);
        }
    }
}
