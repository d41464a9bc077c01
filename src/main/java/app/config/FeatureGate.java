package app.config;

import android.content.Context;

/**
 * Whether the extra parameters are added to requests: only when there are some.
 */
public class FeatureGate {

    public static boolean isEnabled(Context context) {
        // Creates the provider on first use if nothing has yet.
        return !ExtraParamsProvider.getInstance(context).params.isEmpty();
    }
}
