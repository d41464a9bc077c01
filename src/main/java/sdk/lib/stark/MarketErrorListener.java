/*
 * Button listener for the error dialog shown when the market page cannot be opened. Clicking it
 * finishes the MainActivity it was built with.
 */
package sdk.lib.stark;

import android.content.DialogInterface;

import com.bytedance.stark.MainActivity;

/**
 * The button of the market error dialog closes MainActivity.
 */
public final class MarketErrorListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public MarketErrorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
