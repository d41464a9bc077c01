/*
 * Tests the plugin update path against a local StandInServer. A game-launch bridge URI starts
 * ApkUpdateCheckService, which posts for the plugin list, downloads a newer plugin apk and
 * registers it. setUp serves one plugin file, points the app at the server through the
 * MiniApkConfig.SERVER_PROPERTY system property, and fills the device-id, log and config statics
 * that the request query is built from. Each test gets a new server, stopped in tearDown, and the
 * assertions read its request log and recorded bodies.
 */
package com.bytedance.stark.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.bytedance.stark.download.ApkUpdateCheckService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.core.applog.AppLog;
import app.core.plugin.MonitorManager;
import app.core.plugin.base.config.MiniApkConfig;
import app.core.plugin.state.EventListener;
import app.core.plugin.state.PluginState;
import app.tea.device.AppConfig;
import app.tea.device.DeviceIdProvider;
import app.tea.morpheus.MorpheusRequester;
import lib.plugin.framework.registry.PluginRegistry;
import sdk.lib.plugin.EventRegistry;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PluginUpdateTest {
    static final String PLUGIN = "com.bytedance.starkminiapk_plugins";
    static final String LIST = "https://plugins.example/api/plugin/config/v2/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    StandInServer server;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        File data = tmp.newFolder();
        new File(data, "plugins").mkdirs();
        // The server takes the version code from the file name, after the last '-', so this serves
        // PLUGIN at version 3. The three bytes are only the download content.
        Files.write(new File(data, "plugins/" + PLUGIN + "-3.apk").toPath(), new byte[]{1, 2, 3});
        server = StandInServer.start(data);
        System.setProperty(MiniApkConfig.SERVER_PROPERTY, server.url());
        // A stored device_id with initialized set, the AppLog context and the AppConfig fields
        // form the state the requester reads. aid 100000 and channel miniapk reappear in the query
        // checked below.
        DeviceIdProvider.prefs = app.getSharedPreferences("applog_stats", 0);
        DeviceIdProvider.prefs.edit().putString("device_id", "ab1").commit();
        DeviceIdProvider.initialized = true;
        AppLog.context = app;
        AppConfig.aid = 100000;
        AppConfig.channel = "miniapk";
        MonitorManager.register(new MorpheusRequester(app));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only create() runs here. The URI's msgType picks the task, and a URI without one finishes
     * without starting anything, as the loop at the end of the first test shows.
     */
    static BridgeActivity bridge(String uri) {
        return Robolectric.buildActivity(BridgeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).create().get();
    }

    /**
     * onHandleIntent is called directly on the test thread, so the list request, download and
     * install have all ended when this returns and no waiting is needed.
     */
    static void runService(Intent intent) {
        Robolectric.buildIntentService(ApkUpdateCheckService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Each log line reads "METHOD path?query -> status", so a prefix of method and path counts the
     * requests to one endpoint.
     */
    long requests(String prefix) {
        return server.log().stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    public void gameLaunchDownloadsAndLoadsANewerPluginOnce() {
        List<PluginState> states = new ArrayList<>();
        EventListener listener = states::add;
        // EventRegistry is a shared singleton, so the listener is removed in finally. Otherwise it
        // would keep collecting states in later tests.
        EventRegistry.getInstance().listeners.add(listener);
        try {
            BridgeActivity activity = bridge("miniapk://bridge?msgType=game_launch");
            assertTrue(activity.isFinishing());
            Intent service = shadowOf(activity).getNextStartedService();
            runService(service);
            // The apk is saved in the app's files folder under the served name, PluginRegistry
            // reports version 3, and the first state event is INSTALLED for this plugin.
            assertTrue(new File(app.getFilesDir(), "plugins/" + PLUGIN + "-3.apk").isFile());
            assertEquals(3, PluginRegistry.get(PLUGIN).versionCode);
            assertEquals(PluginState.INSTALLED, states.get(0).state);
            assertEquals(PLUGIN, states.get(0).pluginId);

            // A second run posts for the list again but does not download again, because version 3
            // is already present. That leaves 2 POSTs and 1 apk GET.
            runService(service);
            assertEquals(2, requests("POST /api/plugin/config/v2/?"));
            assertEquals(1, requests("GET /plugins/" + PLUGIN + "-3.apk -> 200"));
        } finally {
            EventRegistry.getInstance().listeners.remove(listener);
        }
        for (String uri : new String[]{"miniapk://bridge?msgType=game_quit", "miniapk://bridge"}) {
            BridgeActivity other = bridge(uri);
            assertTrue(other.isFinishing());
            assertNull(shadowOf(other).getNextStartedService());
        }
    }

    @Test
    public void requestPluginQueryCarriesTheDeviceFields() {
        // The reply is the server's plugin list, so it must name the served apk.
        String reply = new MorpheusRequester(app).requestPlugin(0, LIST, "{}".getBytes(), "application/json");
        assertTrue(reply, reply.contains(PLUGIN + "-3.apk"));
        String line = server.log().get(0);
        // The query carries aid, device_id, update_version_code, channel, os_api, device_platform
        // and device_brand in this order, then host_abi, and it ends with iid taken from AppLog.
        assertTrue(line, line.startsWith("POST /api/plugin/config/v2/?aid=100000&device_id=221&update_version_code=1"
                + "&channel=miniapk&os_api=35&device_platform=android&device_brand="));
        assertTrue(line, line.contains("&host_abi=") && line.endsWith("&iid=" + AppLog.getInstallId() + " -> 200"));
        // The body arrives unchanged, after being gunzipped if it was sent compressed.
        assertEquals("{}", new String(server.bodies("/api/plugin/config/v2/").get(0)));

        // getDeviceId never returns "" (the first commit's comment says so): an empty id is sent as 0
        DeviceIdProvider.prefs.edit().putString("device_id", "").commit();
        new MorpheusRequester(app).requestPlugin(0, LIST, "{}".getBytes(), "application/json");
        assertTrue(server.log().get(1).contains("&device_id=0&"));
    }

    @Test
    public void failedPluginDownloadLogsItsCodeAndInstallsNothing() throws Exception {
        // A plain file named plugins blocks the download folder, so saving the apk under it fails.
        // The registry keeps version 0, and the service logs the failure under its tag with the
        // prefix checked below.
        assertTrue(new File(app.getFilesDir(), "plugins").createNewFile());
        // The service is started through the application, so its intent is read from the app's
        // shadow and run by hand.
        ApkUpdateCheckService.startUpdateCheck(app);
        runService(shadowOf(app).getNextStartedService());
        assertEquals(0, PluginRegistry.get(PLUGIN).versionCode);
        assertTrue(ShadowLog.getLogsForTag("ApkUpdateCheckService").stream()
                .anyMatch(log -> log.msg.startsWith("onHandleIntent: 下载出错：")));
    }
}
