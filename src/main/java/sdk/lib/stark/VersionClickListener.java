package sdk.lib.stark;

import android.content.DialogInterface;

import com.bytedance.stark.MainActivity;

/**
 * An item of the version picker opens the host with that version type.
 */
public final class VersionClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public VersionClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes the version types array, so the picker's items must be that same array in
        // the same order.
        MainActivity.callOpenScheme(activity, activity.getHost().getScheme(),
                MainActivity.getVersionTypes(activity)[which]);
    }
}
