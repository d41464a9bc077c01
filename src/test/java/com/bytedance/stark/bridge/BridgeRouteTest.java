/*
 * Drives BridgeActivity under Robolectric with a bridge payload in its launch intent, then checks
 * what each task leaves behind: the result code, the "miniapk_result" string, any dialog shown and
 * any activity or service started. route builds and resumes the activity, and result drains the
 * main looper before reading the answer. cachedApk sets up the update cases by caching an apk and
 * changing the versionName the package manager reports for the installed app.
 */
package com.bytedance.stark.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.bytedance.stark.download.ApkUpdateCheckService;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.activity.BaseActivity;
import app.core.plugin.base.config.MiniApkConfig;
import lib.plugin.host.bridge.router.BridgeEventRouter;

@RunWith(RobolectricTestRunner.class)
public class BridgeRouteTest {

    /**
     * The payload is a JSON object string under BaseActivity.EXTRA_BRIDGE_DATA with "task" and
     * "args". A null task leaves the extra out, which is how the empty-data case is built, and
     * args is then unused.
     */
    static BridgeActivity route(String task, String args) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BridgeActivity.class);
        if (task != null) {
            // args is stored as a string value, not a nested object, so "{\"scene\":\"x\"}"
            // travels as text and a non-JSON value such as "not json" can be sent too.
            intent.putExtra(BaseActivity.EXTRA_BRIDGE_DATA, new JSONObject().put("task", task).put("args", args).toString());
        }
        return Robolectric.buildActivity(BridgeActivity.class, intent).setup().get();
    }

    /**
     * Idling the main looper first lets anything posted to it, such as a dialog button's handler,
     * run before the finish and RESULT_OK checks. getStringExtra gives null when the result intent
     * has no "miniapk_result", which is what every update-window case expects.
     */
    static String result(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("miniapk_result");
    }

    /** A cached apk of version 1.0.0 (the resource apk aapt made); the installed app claims installedVersion. */
    static File cachedApk(String installedVersion) throws Exception {
        // Files.copy throws if the target already exists, so a test can call this at most once.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), MiniApkConfig.getAppId() + ".apk");
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // 0.9.0 makes the cached 1.0.0 build newer than the installed app, and 1.0.0 makes the two
        // equal.
        info.versionName = installedVersion;
        return apk;
    }

    @Test
    public void adTaskGetsTheAdIdsAndANoPluginResult() throws Exception {
        // Ad tasks get adAppId and adCodeId added to the caller's JSON args, next to its own
        // "scene". With no ad plugin present, the result is code -3 "noplugin".
        BridgeActivity activity = route("Ad.PlayVideoAd", "{\"scene\":\"x\"}");
        JSONObject args = new JSONObject(activity.getTaskArgs());
        assertEquals("x", args.getString("scene"));
        assertEquals(MiniApkConfig.getAdAppId(), args.getString("adAppId"));
        assertEquals(MiniApkConfig.getAdCodeId(), args.getString("adCodeId"));
        assertEquals("{\"code\":-3,\"message\":\"noplugin\",\"success\":false,\"complete\":false}", result(activity));

        // Args that are not JSON pass through unchanged, with no ids added, and still get the
        // noplugin result.
        BridgeActivity notJson = route("Ad.PlayVideoAd", "not json");
        assertEquals("not json", notJson.getTaskArgs());
        assertTrue(result(notJson).contains("noplugin"));
    }

    @Test
    public void versionCheckReportsANewerCachedApk() throws Exception {
        // With no cached apk the answer is needUpdate false. Once the cache holds 1.0.0 and the
        // app reports 0.9.0, it becomes true.
        assertEquals("{\"needUpdate\":false}", result(route("Common.VersionCheck", "{}")));
        cachedApk("0.9.0");
        assertEquals("{\"needUpdate\":true}", result(route("Common.VersionCheck", "{}")));
    }

    @Test
    public void showUpdateWindowOffersANewerCachedApk() throws Exception {
        File apk = cachedApk("0.9.0");
        BridgeActivity cancelled = route("Common.ShowUpdateWindow", "{}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新提示", shadowOf(dialog).getTitle().toString());
        // The negative button, the back key and the positive button all finish with RESULT_OK and
        // no result string. Only the positive button starts an ACTION_VIEW intent on the cached
        // apk's path.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(result(cancelled));
        assertNull(shadowOf(cancelled).getNextStartedActivity());

        BridgeActivity back = route("Common.ShowUpdateWindow", "{}");
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertNull(result(back));

        BridgeActivity confirmed = route("Common.ShowUpdateWindow", "{}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(result(confirmed));
        Intent installer = shadowOf(confirmed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(apk.getPath(), installer.getData().getPath());
    }

    @Test
    public void showUpdateWindowDeletesAnEqualCachedApk() throws Exception {
        File apk = cachedApk("1.0.0");
        // The latest-dialog record is static, so it is cleared first. The null check below then
        // proves that this route showed no dialog when the cached build equals the installed one.
        ShadowAlertDialog.reset();
        result(route("Common.ShowUpdateWindow", "{}"));
        assertFalse(apk.exists());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void gameTasksEmptyDataAndUnknownTasks() throws Exception {
        // Game launch starts ApkUpdateCheckService, while game quit only has to finish with
        // RESULT_OK.
        BridgeActivity launch = route("Common.GameLaunch", "{}");
        result(launch);
        assertEquals(ApkUpdateCheckService.class.getName(),
                shadowOf(launch).getNextStartedService().getComponent().getClassName());
        result(route("Common.GameQuit", "{}"));

        // These two cases finish with codes other than RESULT_OK, so they are checked directly
        // rather than through result(). Missing bridge data gives 1002, and a task name nothing
        // handles gives RESULT_UNKNOWN_TASK.
        BridgeActivity empty = route(null, null);
        assertTrue(empty.isFinishing());
        assertEquals(1002, shadowOf(empty).getResultCode());

        BridgeActivity unknown = route("Common.Nothing", "{}");
        assertTrue(unknown.isFinishing());
        assertEquals(BridgeEventRouter.RESULT_UNKNOWN_TASK, shadowOf(unknown).getResultCode());
    }
}
