/*
 * Decides whether the current device gets a one-time blocking notice before launch. loadBlackList
 * fills the static set from a JSON array asset read through readAsset. checkDevice then builds a
 * lowercased brand_model key. When that key is listed and no notice was shown before, checkDevice
 * shows a dialog whose button reaches onFinish through BlackListCallback. In every other case it
 * calls callback.proceed() directly, so loadBlackList must run first or no device matches.
 */
package app.tea.blacklist;

import app.widget.UiDialog;
import app.core.game.launch.helper.LaunchHelper;
import app.core.plugin.base.config.MiniApkConfig;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 设备黑名单：名单内的设备首次启动时弹出提示框
 */
public class DeviceBlackList {
    /**
     * Holds lowercase brand_model keys; it stays empty, and so matches nothing, if the asset is
     * missing or is not a JSON array.
     */
    public static HashSet<String> blackList = new HashSet<>();

    public static void loadBlackList(Context context) {
        // An unreadable asset yields "", which the JSONArray constructor rejects with a
        // JSONException, so the set is left as it was.
        try {
            JSONArray jsonArray = new JSONArray(readAsset(context, "device_black_list.json"));

            for (int i = 0; i < jsonArray.length(); i++) {
                String device = jsonArray.get(i).toString();
                if (!blackList.contains(device)) {
                    MiniApkConfig.log("DeviceBlack", device);
                    blackList.add(device);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void checkDevice(Activity activity, LaunchHelper.LaunchCallback callback) {

        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.replace(' ','_').toLowerCase();
        // For brand "Brand" and model "Model X 2" the key is "brand_model_x_2", the form the asset
        // entries must use.
        String name = brand + "_" + model;
        MiniApkConfig.log("DeviceBlack", name);
        if (blackList.contains(name)) {
            // Only the key's presence is tested and the stored value 1 is never read, so the
            // notice appears at most once while the preferences persist.
            boolean dialogShown = MiniApkConfig.sharedPreferences.contains("black_list");
            if (!dialogShown) {
                MiniApkConfig.editor.putInt("black_list", 1).apply();
            }

            if (!dialogShown) {
                UiDialog.UpdateDialogBuilder builder = new UiDialog.UpdateDialogBuilder(activity);
                builder.title = "提示";
                String applicationName = "";
                try {
                    PackageManager pm = activity.getPackageManager();
                    String packageName = activity.getPackageName();
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                    int labelRes = packageInfo.applicationInfo.labelRes;
                    // If the label is a literal string rather than a resource, labelRes is 0, the
                    // lookup throws and the name stays empty.
                    applicationName = activity.getResources().getString(labelRes);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String msg = "游戏\"" + applicationName + "\"需要和其他产品交互，否则会导致游戏无法运行，请同意";
                builder.message = msg;
                builder.cancelable = false;
                builder.positiveText = "确定";
                builder.positiveListener = new BlackListCallback(callback);
                builder.create().show();
                // Returning without proceed() leaves the launch waiting on the dialog button, the
                // only way out since cancelable is false.
                return;
            }
        }
        callback.proceed();
    }

    public static String readAsset(Context context, String name) {
        String res = "";
        try (InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(name));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line = "";
            while ((line = bufReader.readLine()) != null) {
                res += line;
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = "";
        }
        return res;
    }

}
