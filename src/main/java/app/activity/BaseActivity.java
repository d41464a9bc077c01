package app.activity;

import android.app.Activity;

/**
 * Base of the activities a host app calls: holds the v2 bridge request the caller put in the
 * intent (extra {@link #EXTRA_BRIDGE_DATA}) and the arguments of the task being run.
 */
public class BaseActivity extends Activity {
    /**
     * Intent extra holding the v2 bridge request, e.g. {"task":"Ad.PlayVideoAd","args":"{...}"}.
     */
    public static final String EXTRA_BRIDGE_DATA = "miniapk_bridge_data";

    /**
     * Null until setTaskArgs is called.
     */
    private String taskArgs;

    /**
     * Read from the intent on each call. Null when the caller put no bridge extra.
     */
    public String getBridgeData() {
        return getIntent().getStringExtra(EXTRA_BRIDGE_DATA);
    }

    public String getTaskArgs() {
        return taskArgs;
    }

    public void setTaskArgs(String taskArgs) {
        this.taskArgs = taskArgs;
    }
}
