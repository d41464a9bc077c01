/*
 * Robolectric tests of the launch flow from PermissionActivity through MainActivity. They cover
 * which host app is chosen, the scheme that opens it, the version picker, the device notice, and
 * the market fallback when no host is installed. Hosts are faked by installing package infos in
 * the shadow package manager, and the config server is pointed at a local port.
 */
package com.bytedance.stark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.bytedance.starkminiapk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.core.plugin.base.config.MiniApkConfig;
import app.host.IHostPlatform;
import app.tea.host.HostRouterKt;
import sdk.lib.stark.MiniApkConstants;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void noNetwork() {
        // A local port keeps every request made during these tests off the network.
        System.setProperty(MiniApkConfig.SERVER_PROPERTY, "http://127.0.0.1:9");
    }

    @After
    public void reset() {
        // Removes the compatible-id entry that hostChoiceSkipsIncompatibleHosts puts in the static
        // map, so it does not carry over to later tests.
        IHostPlatform.compatibleIds.remove(MiniApkConfig.getAppId());
    }

    public static void installHost(String id) {
        // Installs the package of the host platform for this id, so the launch code finds that
        // host.
        install(IHostPlatform.createPlatform(id).getPackageName());
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        // Only the package name and version name are set, which is enough for the shadow package
        // manager to list the package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The app's resources, with another game_tech_type. */
    static void useTechType(final String techType) {
        final Context app = RuntimeEnvironment.getApplication();
        final Resources real = app.getResources();
        // Only game_tech_type is overridden; every other string still comes from the real
        // resources.
        final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.game_tech_type ? techType : real.getString(id);
            }
        };
        // Swaps MiniApkConfig's context for one that returns these resources, so the scheme
        // builder sees the new tech type.
        MiniApkConfig.context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /** The launcher as the user starts it, answering the permission request when it is asked. */
    static MainActivity launch() {
        PermissionActivity start = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // The permission is only requested on a first run. Once it has been answered, later
        // launches skip the request.
        if (shadowOf(start).getLastRequestedPermission() != null) {
            start.onRequestPermissionsResult(100, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{0});
        }
        // The intent PermissionActivity started is used to build MainActivity, then cleared from
        // PermissionActivity's shadow.
        Intent main = shadowOf(start).getNextStartedActivity();
        shadowOf(start).clearNextStartedActivities();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Runs the main looper, so dialogs and posted launch steps have happened before the
        // activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherAsksOnceThenOpensTheHostScheme() {
        installHost("1128");
        PermissionActivity first = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals("android.permission.READ_PHONE_STATE",
                shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        first.onRequestPermissionsResult(100, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{0});
        Intent main = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // MainActivity starts the update check service as well as opening the host.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals("com.bytedance.stark.download.CheckUpdateService", service.getComponent().getClassName());
        Uri uri = shadowOf(activity).getNextStartedActivity().getData();
        // Host 1128 gives scheme snssdk1128. The default launch asks for the current version with
        // scene 021020, and the activity finishes after opening the host.
        assertEquals("snssdk1128", uri.getScheme());
        assertEquals("microgame", uri.getHost());
        assertEquals(MiniApkConfig.getAppId(), uri.getQueryParameter("app_id"));
        assertEquals("current", uri.getQueryParameter("version_type"));
        assertEquals("021020", uri.getQueryParameter("scene"));
        assertTrue(activity.isFinishing());

        // A second run requests nothing and finishes at once, because the permission was already
        // answered.
        PermissionActivity again = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertTrue(again.isFinishing());
    }

    @Test
    public void hostChoiceSkipsIncompatibleHosts() {
        Context context = RuntimeEnvironment.getApplication();
        // With no hosts installed, 1128 is returned. Once 13 and 2329 are installed, 13 is chosen
        // ahead of 2329.
        assertEquals("1128", IHostPlatform.getExistHostAppId(context));
        installHost("13");
        installHost("2329");
        assertEquals("13", IHostPlatform.getExistHostAppId(context));
        // Putting 13 and 35 in compatibleIds for this app stops 13 from being chosen, so 2329 is.
        // Installing 1128 afterwards makes 1128 the choice.
        IHostPlatform.compatibleIds.put(MiniApkConfig.getAppId(), new String[]{"13", "35"});
        assertEquals("2329", IHostPlatform.getExistHostAppId(context));
        installHost("1128");
        assertEquals("1128", IHostPlatform.getExistHostAppId(context));
    }

    @Test
    public void schemeFollowsTechTypeAndVersionType() {
        Context context = RuntimeEnvironment.getApplication();
        // latest and preview are passed through and any other version type becomes current. With
        // the default tech type, the host is microgame and the scene is 101020.
        String[][] versions = {{"latest", "latest"}, {"preview", "preview"}, {"other", "current"}};
        for (String[] version : versions) {
            Uri uri = Uri.parse(HostRouterKt.createSender(context, "2329", "snssdk2329", version[0],
                    MiniApkConstants.DEFAULT).getSchema());
            assertEquals("microgame", uri.getHost());
            assertEquals(version[1], uri.getQueryParameter("version_type"));
            assertEquals("101020", uri.getQueryParameter("scene"));
        }
        // Tech type 1 switches the host to microapp. Tech type 100 builds a cloud game player link
        // whose cloud_game_info JSON carries this app's id.
        useTechType("1");
        assertEquals("microapp", Uri.parse(HostRouterKt.createSender(context, "13", "snssdk143", "latest",
                MiniApkConstants.DEFAULT).getSchema()).getHost());
        useTechType("100");
        String player = HostRouterKt.createSender(context, "13", "snssdk143", "latest", MiniApkConstants.DEFAULT).getSchema();
        assertTrue(player, player.startsWith("snssdk143://xground_player/play?cloud_game_info="));
        assertTrue(Uri.parse(player).getQueryParameter("cloud_game_info").contains("\"id\":\"" + MiniApkConfig.getAppId() + "\""));
    }

    @Test
    public void mockPluginOffersTheVersionPicker() {
        installHost("1128");
        // With the mock plugin package installed, MainActivity shows the version picker instead of
        // opening the host directly.
        install("com.starksdk.miniapk.mockplugin");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("选择拉起的版本", shadowOf(picker).getTitle().toString());
        assertArrayEquals(activity.versionTypes, shadowOf(picker).getItems());
        // Clicking item 1 of activity.versionTypes opens the scheme with version_type latest.
        shadowOf(picker).clickOnItem(1);
        assertEquals("latest", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("version_type"));
    }

    @Test
    public void blackListNoticeShowsOnce() {
        // The brand and model are set through reflection so that the device check shows its
        // notice.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "TestBrand");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Blocked Phone");
        installHost("1128");
        MainActivity first = launch();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(notice).getTitle().toString());
        // Nothing is opened while the notice is up. Confirming it lets the launch go on to the
        // host scheme.
        assertNull(shadowOf(first).getNextStartedActivity());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("snssdk1128", shadowOf(first).getNextStartedActivity().getData().getScheme());

        // After the dialog shadows are reset, a second launch shows no notice, yet the host still
        // opens, so the notice appears only once.
        ShadowAlertDialog.reset();
        MainActivity second = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("snssdk1128", shadowOf(second).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void missingHostOffersTheMarket() {
        // With no host installed, MainActivity shows an install dialog naming the default host and
        // stays open.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mini Game", shadowOf(install).getTitle().toString());
        assertEquals("需要安装：抖音", shadowOf(install).getMessage().toString());
        assertFalse(activity.isFinishing());
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The install button opens the host's market details page by package name.
        assertEquals("market://details?id=com.ss.android.ugc.aweme", shadowOf(activity).getNextStartedActivity().getDataString());

        MainActivity back = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Backing out of the dialog cancels it, which finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(back.isFinishing());

        // With checkActivities on, starting an activity that nothing handles fails. The market
        // link therefore cannot open and an error dialog appears, whose button finishes the
        // activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity noMarket = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("糟糕", shadowOf(error).getTitle().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(noMarket.isFinishing());

        // The host is now installed but activity checking is still on, so opening its scheme
        // fails. An error dialog then names the host and the activity stays open.
        installHost("1128");
        MainActivity noLink = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("系统错误，\n请自行安装：抖音", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(noLink.isFinishing());
    }
}
