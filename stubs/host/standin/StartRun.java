// Stand-in for the phone and its user: runs the app under Robolectric as a device would (the ./start command), with the stand-in server.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import app.activity.BaseActivity;
import app.core.plugin.base.config.MiniApkConfig;
import app.host.IHostPlatform;

import com.bytedance.applog.picker.DomSender;
import com.bytedance.stark.bridge.BridgeActivity;
import com.bytedance.stark.download.ApkUpdateCheckService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * {@code ./start [key=value ...]}: the stand-in server on a data folder, then the app as a phone
 * runs it: Application, the launcher, each activity and service it starts, in order, answering
 * permission requests with "granted" and dialogs with the presses given. It prints one line per
 * thing a user or the host would see; everything else goes to target/start.log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowDeviceStorage.class)
public class StartRun {
    static final String USAGE = "usage: ./start [hosts=ID,...] [press=positive|negative|back|N,...] [device=brand_model]"
            + " [mock=1] [launches=N] [bridge=URI] [bridge-data=JSON] [server=DIR] [picker=1]";
    static final List<String> KEYS = Arrays.asList(
            "hosts", "press", "device", "mock", "launches", "bridge", "bridge-data", "server", "picker");

    public static void main(String[] args) throws Exception {
        PrintStream err = System.err;
        if (parse(args) == null) {
            err.println(USAGE);
            System.exit(2);
        }
        new File("target").mkdirs();
        PrintStream log = new PrintStream(new FileOutputStream("target/start.log"), true, StandardCharsets.UTF_8);
        System.setOut(log);
        System.setErr(log);
        System.setProperty("start.args", String.join("\u0001", args));
        Result result = JUnitCore.runClasses(StartRun.class);
        for (Failure f : result.getFailures()) {
            log.println(f.getTrace());
            err.println("start failed: " + f.getException() + " (see target/start.log)");
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The keys, or null when one is unknown or malformed. */
    static Map<String, String> parse(String[] args) {
        Map<String, String> keys = new LinkedHashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq < 1 || !KEYS.contains(a.substring(0, eq))) return null;
            keys.put(a.substring(0, eq), a.substring(eq + 1));
        }
        for (String p : list(keys.get("press"))) {
            if (!p.matches("positive|negative|back|[0-9]+")) return null;
        }
        boolean ok = keys.getOrDefault("launches", "1").matches("[1-9][0-9]{0,2}")
                && new File(keys.getOrDefault("server", "stubs/data")).isDirectory();
        return ok ? keys : null;
    }

    static List<String> list(String value) {
        return value == null || value.isEmpty() ? Collections.emptyList() : Arrays.asList(value.split(","));
    }

    private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Deque<String> press = new ArrayDeque<>();
    private Application app;
    private StandInServer server;
    private int logged;

    @Test
    public void run() throws Exception {
        String raw = System.getProperty("start.args", "");
        Map<String, String> keys = parse(raw.isEmpty() ? new String[0] : raw.split("\u0001", -1));
        app = RuntimeEnvironment.getApplication();
        press.addAll(list(keys.get("press")));
        server = StandInServer.start(new File(keys.getOrDefault("server", "stubs/data")));
        System.setProperty(MiniApkConfig.SERVER_PROPERTY, server.url());
        try {
            ShadowPackageManager pm = shadowOf(app.getPackageManager());
            for (String id : list(keys.get("hosts"))) {
                IHostPlatform host = IHostPlatform.createPlatform(id);
                install(pm, host.getPackageName(), host.getActivityName(), host.getScheme());
            }
            if ("1".equals(keys.get("mock"))) install(pm, "com.starksdk.miniapk.mockplugin", null, null);
            String device = keys.get("device");
            if (device != null) {
                int cut = device.indexOf('_');
                ShadowBuild.setBrand(cut < 0 ? device : device.substring(0, cut));
                ShadowBuild.setModel(cut < 0 ? "" : device.substring(cut + 1));
            }
            int launches = Integer.parseInt(keys.getOrDefault("launches", "1"));
            for (int i = 0; i < launches; i++) {
                open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
                settle();
            }
            if ("1".equals(keys.get("picker"))) {
                Activity screen = null;
                for (ActivityController<? extends Activity> c : activities) {
                    if (!c.get().isFinishing()) screen = c.get();
                }
                if (screen != null) {
                    PickerExample.run(screen, new DomSender(screen, MiniApkConfig.getAid(),
                            ApkUpdateCheckService.getAppVersionName(screen), "start-picker"));
                    settle();
                }
            }
            Intent bridge = new Intent().setClassName(app, BridgeActivity.class.getName());
            if (keys.containsKey("bridge")) {
                open(new Intent(bridge).setData(Uri.parse(keys.get("bridge"))));
                settle();
            }
            if (keys.containsKey("bridge-data")) {
                open(new Intent(bridge).putExtra(BaseActivity.EXTRA_BRIDGE_DATA, keys.get("bridge-data")));
                settle();
            }
        } finally {
            idle();
            server.stop();
            flush();
            System.clearProperty(MiniApkConfig.SERVER_PROPERTY);
        }
    }

    private static void install(ShadowPackageManager pm, String pkg, String activity, String scheme) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        if (activity != null) {
            ComponentName component = new ComponentName(pkg, activity);
            pm.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            pm.addIntentFilterForActivity(component, filter);
        }
    }

    /** Runs until nothing is left to start, answer or press. */
    private void settle() throws Exception {
        while (true) {
            idle();
            flush();
            if (finishedOrAsked()) continue;
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                runService(service);
                continue;
            }
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (activity != null) {
                open(activity);
                continue;
            }
            Dialog dialog = null;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && !seen.contains(d)) dialog = d;
            }
            if (dialog == null) return;
            seen.add(dialog);
            describe(dialog);
            if (press.isEmpty()) return;
            press(dialog, press.poll());
        }
    }

    /** Reports finished activities (and their result) and answers a permission request. */
    private boolean finishedOrAsked() {
        for (ActivityController<? extends Activity> c : activities) {
            Activity a = c.get();
            ShadowActivity shadow = shadowOf(a);
            if (a.isFinishing() && seen.add(a)) {
                Intent result = shadow.getResultIntent();
                if (result != null) {
                    StringBuilder line = new StringBuilder("result: " + shadow.getResultCode());
                    Bundle extras = result.getExtras();
                    for (String key : extras == null ? Collections.<String>emptySet() : new TreeSet<>(extras.keySet())) {
                        line.append(' ').append(key).append('=').append(extras.get(key));
                    }
                    out.println(line);
                }
                out.println("finished: " + a.getClass().getSimpleName());
                c.pause().stop().destroy();
                return true;
            }
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            if (!a.isFinishing() && asked != null && seen.add(asked)) {
                int[] granted = new int[asked.requestedPermissions.length];
                for (String p : asked.requestedPermissions) out.println("permission: " + p + " -> granted");
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                return true;
            }
        }
        return false;
    }

    /** An activity of the app runs here; an intent for another app is printed. */
    private void open(Intent intent) throws Exception {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return; // answered above
        ComponentName target = intent.getComponent();
        if (target == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null) target = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (target == null || !target.getPackageName().equals(app.getPackageName())) {
            StringBuilder line = new StringBuilder("intent: " + intent.getAction());
            if (intent.getData() != null) line.append(' ').append(intent.getData());
            if (intent.getComponent() != null) line.append(' ').append(intent.getComponent().flattenToShortString());
            out.println(line);
            return;
        }
        ActivityController<? extends Activity> c =
                Robolectric.buildActivity(Class.forName(target.getClassName()).asSubclass(Activity.class), intent);
        activities.add(c);
        c.setup();
    }

    /** An IntentService (the app's services are) handles its intent on a worker thread, as on a device. */
    private void runService(Intent intent) throws Exception {
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        IntentServiceController<? extends IntentService> c = Robolectric.buildIntentService(type, intent).create();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(c.get(), intent);
            } catch (Exception e) {
                failure[0] = e instanceof InvocationTargetException ? e.getCause() : e;
            }
        }, "IntentService[" + type.getSimpleName() + "]");
        worker.start();
        while (worker.isAlive()) {
            ShadowLooper.idleMainLooper();
            worker.join(10);
        }
        c.destroy();
        if (failure[0] != null) throw new AssertionError(type.getSimpleName() + " crashed", failure[0]);
    }

    private void describe(Dialog dialog) {
        String title = String.valueOf(shadowOf(dialog).getTitle()), message = "";
        List<String> choices = new ArrayList<>();
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            title = String.valueOf(shadow.getTitle());
            message = shadow.getMessage() == null ? "" : shadow.getMessage().toString();
            CharSequence[] items = ((AlertDialog) dialog).getListView() == null ? null : shadow.getItems();
            for (int i = 0; items != null && i < items.length; i++) choices.add(i + "=" + items[i]);
            String[] names = {"positive", "negative", "neutral"};
            int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            for (int i = 0; i < names.length; i++) {
                Button b = ((AlertDialog) dialog).getButton(which[i]);
                if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) {
                    choices.add(names[i] + "=" + b.getText());
                }
            }
        }
        out.println("dialog: " + title + " | " + message + " | " + String.join(", ", choices));
    }

    private void press(Dialog dialog, String what) {
        out.println("press: " + what);
        if (what.equals("back")) {
            dialog.onBackPressed();
        } else if (!(dialog instanceof AlertDialog)) {
            return;
        } else if (what.matches("[0-9]+")) {
            shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(what));
        } else {
            Button b = ((AlertDialog) dialog).getButton(what.equals("positive")
                    ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            if (b != null && b.getVisibility() == View.VISIBLE) b.performClick();
        }
    }

    /** Waits (at most two minutes) until the main looper is idle and no thread runs the app's code. */
    private void idle() throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (!busy() && shadowOf(Looper.getMainLooper()).isIdle()) return;
            Thread.sleep(20);
        }
    }

    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : e.getValue()) {
                if (!frame.getClassName().matches("(java|javax|jdk|sun|com\\.sun|android|com\\.android|dalvik|libcore|org"
                        + "\\.(robolectric|junit|conscrypt|json)|junit|kotlin|com\\.google|standin)\\..*")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void flush() {
        List<String> log = server.log();
        for (; logged < log.size(); logged++) out.println("request: " + log.get(logged));
    }
}
