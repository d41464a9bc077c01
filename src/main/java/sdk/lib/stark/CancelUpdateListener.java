package sdk.lib.stark;

import com.bytedance.stark.MainActivity;

import app.core.plugin.base.config.MiniApkConfig;
import app.widget.UiDialog;

/**
 * Declining the update records today as the prompt day and opens the host.
 */
public final class CancelUpdateListener implements UiDialog.OnNegativeClickListener {
    public final MainActivity activity;
    public final int day;

    public CancelUpdateListener(MainActivity activity, int day) {
        this.activity = activity;
        this.day = day;
    }

    @Override
    public void onClick() {
        // apply() writes in the background, so opening the host does not wait for the write.
        MiniApkConfig.editor.putInt("miniapk_last_day", day).apply();
        // Declining still goes on to open the host.
        MainActivity.callLaunchHost(activity);
    }
}
