package app.config;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the user allowed the phone's identifying details to be read.
 */
public class PrivacyUtils {

    /**
     * True when the app holds READ_PHONE_STATE (asked once by PermissionActivity).
     */
    public static boolean isSensitiveInfoAllowed(Context context) {
        // Checked on every call, so the answer changes if the user later revokes the permission.
        return context.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
    }
}
