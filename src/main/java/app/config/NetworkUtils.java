package app.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network access type sent as "ac".
 */
public class NetworkUtils {

    /**
     * "wifi" or "mobile" for a connected network, null when there is none or it cannot be read.
     */
    public static String getAccessType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return null;
            }
            // Other connected types, such as ethernet, fall through to null.
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "mobile";
            }
        } catch (Throwable e) {
            Logger.log("getAccessType", e);
        }
        return null;
    }
}
