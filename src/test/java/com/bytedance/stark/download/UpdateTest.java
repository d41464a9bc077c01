/*
 * Tests the app's own update flow. CheckUpdateService reports a launch event, asks get_link for
 * the newest apk and caches it when it is newer, and MainActivity later offers the cached apk in a
 * dialog at most once a day. Each test serves a fresh folder from a StandInServer, with apks built
 * by an external script, and then reads back the server log, the cache folder and MiniApkConfig's
 * shared preferences. ShadowDeviceStorage makes storage-space checks answer from the real disk.
 * The helpers run services synchronously and drain the main looper, so dialogs and started
 * activities are visible at once.
 */
package com.bytedance.stark.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.bytedance.stark.LaunchTest;
import com.bytedance.stark.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.plugin.base.config.MiniApkConfig;
import app.tea.device.DeviceIdProvider;
import standin.ShadowDeviceStorage;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceStorage.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File data;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = folder.newFolder("server");
        server = StandInServer.start(data);
        System.setProperty(MiniApkConfig.SERVER_PROPERTY, server.url());
        DeviceIdProvider.prefs = app.getSharedPreferences("applog_stats", 0);
        DeviceIdProvider.initialized = true;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An apk of this app with the given versionName, made by the apk maker of stubs/. */
    private void serveApk(String versionName) throws Exception {
        // The server's get_link answers with the highest version among files named
        // <appId>-<version>.apk in its apk folder, so this name sets the version on offer.
        File apk = new File(data, "apk/" + MiniApkConfig.getAppId() + "-" + versionName + ".apk");
        // The script gets the output path, this app's package name and the versionName. inheritIO
        // sends its output to the test log, and a non-zero exit fails the test.
        Process make = new ProcessBuilder("stubs/make-apk", apk.getPath(), app.getPackageName(), versionName)
                .inheritIO().start();
        assertEquals(0, make.waitFor());
    }

    private void launchReport() {
        // The queued intent is taken from the application's shadow and handled directly, so the
        // event POST, the get_link request and any download are done when this returns.
        CheckUpdateService.startCheckUpdate(app);
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(CheckUpdateService.class, intent).create().get().onHandleIntent(intent);
    }

    private MainActivity launch() {
        // Idling after setup() makes a dialog or activity start posted during launch visible to
        // the caller.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void press(int button) {
        // Resetting after the click stops getLatestAlertDialog from handing this dialog to a later
        // check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
    }

    @Test
    public void launchIsReportedAndTheNewerApkIsDownloadedThenOffered() throws Exception {
        serveApk("1.0.1");
        launchReport();
        List<String> log = server.log();
        // The launch event goes first, then get_link with this app's id and host_id 1128.
        assertEquals("POST /v1/list -> 200", log.get(0));
        assertTrue(log.get(1), log.get(1).startsWith("GET /starkminiapk/get_link?app_id=" + MiniApkConfig.getAppId() + "&host_id=1128"));
        File cached = new File(app.getCacheDir(), MiniApkConfig.getAppId() + ".apk");
        assertTrue(cached.isFile());
        // The cached <appId>.apk is the served 1.0.1 build, and its path is stored under
        // miniapk_update_info for the next launch to offer.
        assertEquals("1.0.1", ApkUpdateCheckService.getArchiveVersionName(app, cached.getPath()));
        assertEquals(cached.getPath(), MiniApkConfig.sharedPreferences.getString("miniapk_update_info", null));

        LaunchTest.installHost("1128");
        MainActivity activity = launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新提示", shadowOf(prompt).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts an intent with the apk MIME type on the cached file's path.
        // Today's day of month is stored as miniapk_last_day.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(cached.getPath(), installer.getData().getPath());
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                MiniApkConfig.sharedPreferences.getInt("miniapk_last_day", -1));
    }

    @Test
    public void sameVersionIsNotDownloadedAndForgetsTheStoredUpdate() throws Exception {
        serveApk("1.0.0");
        // An update path stored earlier has to be dropped when the served version equals the
        // installed 1.0.0.
        MiniApkConfig.editor.putString("miniapk_update_info", "/data/update.apk").apply();
        launchReport();
        // Only the event POST and get_link are sent. There is no download and no cached file, the
        // stale key is removed, and so the launch shows no dialog.
        assertEquals(2, server.log().size());
        assertFalse(new File(app.getCacheDir(), MiniApkConfig.getAppId() + ".apk").exists());
        assertFalse(MiniApkConfig.sharedPreferences.contains("miniapk_update_info"));

        LaunchTest.installHost("1128");
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void localVersionRules() {
        // These cases compare parts as numbers, not text: "1.0.10" against "1.0.9" gives false
        // while "1.2.0" against "1.10.0" gives true, the reverse of a string comparison. An empty
        // first argument and a non-numeric part such as "1b" give true, but "1.0" against "1.0.0"
        // gives false.
        assertTrue(ApkUpdateCheckService.isLocalVersionNotOlder("", "1.0.0"));
        assertTrue(ApkUpdateCheckService.isLocalVersionNotOlder("1.0.0", "1.0.0"));
        assertFalse(ApkUpdateCheckService.isLocalVersionNotOlder("1.0", "1.0.0"));
        assertFalse(ApkUpdateCheckService.isLocalVersionNotOlder("1.0.10", "1.0.9"));
        assertTrue(ApkUpdateCheckService.isLocalVersionNotOlder("1.2.0", "1.10.0"));
        assertTrue(ApkUpdateCheckService.isLocalVersionNotOlder("1.0.1b", "1.0.0"));
    }

    @Test
    public void refusedEventsStayInOrderAndUnreadableOnesAreDropped() throws Exception {
        File refuse = new File(data, "events_reply.json");
        // While events_reply.json exists, the server answers every /v1/list POST with this canned
        // refusal whatever the body. The run's events are therefore refused and kept under
        // old_statistic in error_statistic, after three bodies were sent.
        Files.write(refuse.toPath(), "{\"e\":1}".getBytes(StandardCharsets.UTF_8));
        launchReport();
        assertEquals(3, server.bodies("/v1/list").size());
        SharedPreferences backlog = app.getSharedPreferences("error_statistic", 0);
        String first = new JSONArray(backlog.getString("old_statistic", null)).getString(0);

        refuse.delete();
        // Without the canned file, every JSON array body gets {"e":0}. The stored array is
        // rewritten with an empty slot before its first element, to act as an unreadable entry.
        backlog.edit().putString("old_statistic", "[," + backlog.getString("old_statistic", null).substring(1)).commit();
        launchReport();
        List<byte[]> sent = server.bodies("/v1/list");
        // Two more bodies arrive. Index 3 equals the first kept event, so refused events are
        // resent in order, and index 4 is the new launch event. The empty slot is not sent, and
        // old_statistic is cleared once everything is accepted.
        assertEquals(5, sent.size());
        assertEquals(first, new String(sent.get(3), StandardCharsets.UTF_8));
        assertTrue(new String(sent.get(4), StandardCharsets.UTF_8).contains("miniapk_launch"));
        assertNull(backlog.getString("old_statistic", null));
    }

    @Test
    public void updatePromptComesOncePerDay() {
        LaunchTest.installHost("1128");
        MiniApkConfig.editor.putString("miniapk_update_info", "/data/update.apk").apply();
        // This gives a day that never equals today yet exists in every month, because it is always
        // in the range 1 to 28. For example, day 5 gives 6, day 28 gives 1 and day 31 gives 4.
        MiniApkConfig.editor.putInt("miniapk_last_day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 28 + 1).apply();
        MainActivity first = launch();
        assertEquals("更新提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Dismissed with back, the activity still finishes and starts an activity on a snssdk1128
        // URI.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
        assertTrue(first.isFinishing());
        assertEquals("snssdk1128", shadowOf(first).getNextStartedActivity().getData().getScheme());

        // A second launch on the same day shows no dialog but still starts the same scheme.
        MainActivity second = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("snssdk1128", shadowOf(second).getNextStartedActivity().getData().getScheme());
    }
}
