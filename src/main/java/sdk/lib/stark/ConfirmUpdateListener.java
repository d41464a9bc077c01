/*
 * Positive-button listener for the update dialog. On click it stores the given day under
 * miniapk_last_day in MiniApkConfig's preferences editor, then installs the apk at the path held
 * in updateInfo.
 */
package sdk.lib.stark;

import com.bytedance.stark.MainActivity;

import java.io.File;

import app.core.plugin.base.config.MiniApkConfig;
import app.download.ApkInstaller;
import app.widget.UiDialog;
import kotlin.jvm.internal.Ref;

/**
 * Accepting the update records today as the prompt day and installs the downloaded apk.
 */
public final class ConfirmUpdateListener implements UiDialog.OnPositiveClickListener {
    public final MainActivity activity;
    public final int day;
    /**
     * Its element is read only when the button is clicked, so a path set into it after
     * construction is the one that gets installed.
     */
    public final Ref.ObjectRef<String> updateInfo;

    public ConfirmUpdateListener(MainActivity activity, int day, Ref.ObjectRef<String> updateInfo) {
        this.activity = activity;
        this.day = day;
        this.updateInfo = updateInfo;
    }

    @Override
    public void onClick() {
        MiniApkConfig.editor.putInt("miniapk_last_day", day).apply();
        ApkInstaller.install(activity, new File(updateInfo.element));
    }
}
