/*
 * Robolectric tests for the AppLog config sync against a local StandInServer, which serves
 * settings.json from a temporary folder and records each request and body. Each sync test writes a
 * reply, runs one sync (directly or through the launcher) and checks both what was requested and
 * what was kept in the applog_stats preferences. The last test checks the query rules of
 * UrlBuilder.appendParams directly.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;

import com.bytedance.stark.PermissionActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.ParamMode;
import app.core.applog.AppLog;
import app.core.plugin.base.config.MiniApkConfig;
import sdk.lib.applog.AppLogConfig;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppLogSyncTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private StandInServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The sync writes its intervals and last config time into this preferences file, and the
        // tests read them back from it.
        prefs = app.getSharedPreferences("applog_stats", 0);
        server = StandInServer.start(dir.getRoot());
        // Points MiniApkConfig at the local server, so every request in these tests goes there.
        System.setProperty(MiniApkConfig.SERVER_PROPERTY, server.url());
        // Request and reply bodies stay plain, so the tests can parse what was sent. The
        // encryption test turns encryption back on.
        AppLog.encrypt = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void settings(String config) throws Exception {
        // A bare config object is wrapped in an envelope with the ss_app_log magic tag. A string
        // that already starts with a magic key is written as given, which lets a test send a
        // different tag.
        String reply = config.startsWith("{\"magic") ? config : "{\"magic_tag\":\"ss_app_log\",\"config\":" + config + "}";
        Files.write(new File(dir.getRoot(), "settings.json").toPath(), reply.getBytes(StandardCharsets.UTF_8));
    }

    /** One sync on this thread, with a filled header. */
    private boolean sync() throws Exception {
        HeaderInfo header = new HeaderInfo();
        header.put("aid", "1234");
        AppLog.headerInfo = header;
        // Builds a config sync for app aid 1234 and runs it once on this thread. syncConfig
        // returns whether the reply was accepted and stored.
        return new ConfigSyncTask(new AppContext(app, new SessionState(prefs, new AppLogConfig("1234", "c")), header)).syncConfig();
    }

    @Test
    public void launcherStartsTheAnalyticsAndSyncsTheConfig() throws Exception {
        // 99999999 seconds is too large for session_interval, so only the other two values should
        // be stored.
        settings("{\"fetch_interval\": 3600, \"batch_event_interval\": 30, \"session_interval\": 99999999}");
        PermissionActivity start = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        start.onRequestPermissionsResult(100, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{0});
        // Polls up to 200 times at 50 ms (about ten seconds) for the last config time. The sync
        // started by the launcher has not finished when the permission callback returns.
        for (int i = 0; i < 200 && !prefs.contains("app_log_last_config_time"); i++) {
            Thread.sleep(50);
        }
        List<String> log = server.log();
        assertEquals(1, log.size());
        // The logged entry is split on spaces, and its second word is parsed as the request's path
        // and query.
        Uri request = Uri.parse(log.get(0).split(" ")[1]);
        assertEquals("/service/2/log_settings/", request.getPath());
        assertEquals(MiniApkConfig.getAid(), request.getQueryParameter("aid"));
        assertEquals(AppLog.getDeviceId(), request.getQueryParameter("device_id"));
        assertEquals(AppLog.getInstallId(), request.getQueryParameter("iid"));
        assertEquals("android", request.getQueryParameter("device_platform"));
        assertEquals(MiniApkConfig.getChannel(), request.getQueryParameter("channel"));
        assertTrue(request.getQueryParameter("os_api") != null && request.getQueryParameter("resolution") != null);
        // Seconds in the reply are stored as milliseconds: 3600 becomes 3,600,000 and 30 becomes
        // 30,000.
        assertEquals(3600000L, prefs.getLong("fetch_interval", 0));
        assertEquals(30000L, prefs.getLong("batch_event_interval", 0));
        assertFalse(prefs.contains("session_interval"));
        JSONObject body = new JSONObject(new String(server.bodies("/service/2/log_settings/").get(0), StandardCharsets.UTF_8));
        assertEquals("ss_app_log", body.getString("magic_tag"));
        assertEquals(AppLog.getInstallId(), body.getJSONObject("header").getString("install_id"));
    }

    @Test
    public void boundsKeepOnlyValuesInRange() throws Exception {
        // Each value probes one bound. fetch_interval 10 is replaced, batch_event_interval 5 and
        // send_launch_timely 0 are dropped, the week-long session_interval 604800 is kept, and
        // bav_monitor_rate 101 is dropped.
        settings("{\"fetch_interval\": 10, \"batch_event_interval\": 5, \"session_interval\": 604800,"
                + " \"send_launch_timely\": 0, \"abtest_fetch_interval\": 21, \"bav_monitor_rate\": 101}");
        assertTrue(sync());
        // A fetch_interval below range is not dropped but replaced with 21,600,000 ms, which is
        // six hours.
        assertEquals(21600000L, prefs.getLong("fetch_interval", 0));
        assertFalse(prefs.contains("batch_event_interval"));
        assertEquals(604800000L, prefs.getLong("session_interval", 0));
        assertFalse(prefs.contains("send_launch_timely"));
        // 21 seconds is kept and stored as 21,000 ms.
        assertEquals(21000L, prefs.getLong("abtest_fetch_interval", 0));
        assertFalse(prefs.contains("bav_monitor_rate"));
    }

    @Test
    public void encryptedReplyIsDecrypted() throws Exception {
        settings("{\"fetch_interval\": 7200, \"forbid_report_phone_detail_info\": 1}");
        // With encryption on, the request body carries key and iv fields, checked below as 32 and
        // 16 characters long.
        AppLog.encrypt = true;
        final boolean[] changed = new boolean[1];
        // Records the changed flag handed to config listeners. The listener is removed in finally
        // so it does not stay on the singleton for later tests.
        ConfigNotifier.Listener listener = (c, config) -> changed[0] = c;
        ConfigNotifier.getInstance().listeners.add(listener);
        try {
            assertTrue(sync());
        } finally {
            ConfigNotifier.getInstance().listeners.remove(listener);
        }
        JSONObject body = new JSONObject(new String(server.bodies("/service/2/log_settings/").get(0), StandardCharsets.UTF_8));
        assertEquals(32, body.getString("key").length());
        assertEquals(16, body.getString("iv").length());
        assertEquals(7200000L, prefs.getLong("fetch_interval", 0));
        // forbid_report_phone_detail_info set to 1 in the reply turns on the header's
        // forbidPhoneDetail flag.
        assertTrue(AppLog.headerInfo.forbidPhoneDetail);
        assertTrue(changed[0]);
    }

    @Test
    public void wrongMagicTagStoresNothing() throws Exception {
        // This reply starts with the magic key, so settings() writes it unwrapped, carrying a tag
        // other than ss_app_log.
        settings("{\"magic_tag\":\"other\",\"config\":{\"fetch_interval\": 7200}}");
        assertFalse(sync());
        // A rejected reply stores nothing, not even the last config time.
        assertFalse(prefs.contains("app_log_last_config_time"));
        assertFalse(prefs.contains("fetch_interval"));
    }

    private static Uri append(String url, String profile, ParamMode mode) throws Exception {
        // The profile JSON supplies the values to append. The true flag and the mode are passed
        // straight to appendParams.
        return Uri.parse(UrlBuilder.appendParams(RuntimeEnvironment.getApplication(), new JSONObject(profile), url, true, mode));
    }

    @Test
    public void appendParamsRules() throws Exception {
        // Parameters already in the URL win, so aid stays 9 and channel stays keep. version_code,
        // missing from the URL, is added from the profile, and ssmix is added as a.
        Uri uri = append("https://a.example/p?aid=9&channel=keep", "{\"aid\":\"1\",\"channel\":\"c\",\"version_code\":3}", ParamMode.L1);
        assertEquals(List.of("9"), uri.getQueryParameters("aid"));
        assertEquals(List.of("keep"), uri.getQueryParameters("channel"));
        assertEquals("3", uri.getQueryParameter("version_code"));
        assertEquals("a", uri.getQueryParameter("ssmix"));

        // L0 alone carries the device identifiers
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        // The profile keys mc and udid come out as the query names mac_address and uuid.
        String profile = "{\"mc\":\"m\",\"udid\":\"u1\",\"aliyun_uuid\":\"al\",\"openudid\":\"o\",\"build_serial\":\"s\"}";
        Uri l0 = append("https://a.example/p", profile, ParamMode.L0);
        assertEquals("m", l0.getQueryParameter("mac_address"));
        assertEquals("u1", l0.getQueryParameter("uuid"));
        assertEquals("al", l0.getQueryParameter("aliyun_uuid"));
        assertEquals("o", l0.getQueryParameter("openudid"));
        // With L1 the four device identifiers are left out, but build_serial still goes through.
        Uri l1 = append("https://a.example/p", profile, ParamMode.L1);
        for (String name : new String[]{"mac_address", "uuid", "aliyun_uuid", "openudid"}) {
            assertFalse(name, l1.getQueryParameterNames().contains(name));
        }
        assertEquals("s", l1.getQueryParameter("build_serial"));
        // A udid made only of zeros and dashes is not sent as uuid.
        Uri zeros = append("https://a.example/p", "{\"udid\":\"0000-0000\"}", ParamMode.L0);
        assertFalse(zeros.getQueryParameterNames().contains("uuid"));

        // a tweaked channel comes first unless it is empty
        String url = "https://a.example/p";
        assertEquals("t", append(url, "{\"tweaked_channel\":\"t\",\"channel\":\"c\"}", ParamMode.L1).getQueryParameter("channel"));
        assertEquals("c", append(url, "{\"tweaked_channel\":\"\",\"channel\":\"c\"}", ParamMode.L1).getQueryParameter("channel"));
    }
}
