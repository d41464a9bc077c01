/*
 * Cancel listener for a dialog of MainActivity: cancelling the dialog, for example with the back
 * key, finishes the activity it was built with.
 */
package sdk.lib.stark;

import android.content.DialogInterface;

import com.bytedance.stark.MainActivity;

/**
 * Cancelling a dialog of MainActivity closes it.
 */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public CancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
