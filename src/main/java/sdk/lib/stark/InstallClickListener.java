/*
 * Click listener for the install button of the dialog shown when no host app is found. It passes
 * the activity, the host's display name and its package name on to MainActivity.goToMarket.
 */
package sdk.lib.stark;

import android.content.DialogInterface;

import com.bytedance.stark.MainActivity;

/**
 * The install button of the host-missing dialog opens the host's market page.
 */
public final class InstallClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String name;
    public final String packageName;

    public InstallClickListener(MainActivity activity, String name, String packageName) {
        this.activity = activity;
        this.name = name;
        this.packageName = packageName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.goToMarket(activity, activity, name, packageName);
    }
}
