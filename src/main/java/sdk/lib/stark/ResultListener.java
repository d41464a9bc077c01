package sdk.lib.stark;

import com.bytedance.stark.MainActivity;

import app.core.game.launch.helper.LaunchHelper;

/**
 * After the device check, either way, the launch goes on with the update check.
 */
public final class ResultListener implements LaunchHelper.LaunchCallback {
    public final MainActivity activity;

    public ResultListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void proceed() {
        // proceed and onFinish both lead to the same update check, so the device check never stops
        // the launch.
        MainActivity.callCheckUpdate(activity);
    }

    @Override
    public void onFinish(Object result) {
        // The result is ignored.
        MainActivity.callCheckUpdate(activity);
    }
}
