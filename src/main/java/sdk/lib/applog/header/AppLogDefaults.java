/*
 * Builds a new JSON object of device fields from android.os.Build, the default Locale and the
 * default TimeZone. If a JSONException is thrown, it is printed and the fields put so far are
 * still returned.
 */
package sdk.lib.applog.header;

import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header's device fields, read from the device.
 */
public class AppLogDefaults {

    public static JSONObject create() {
        JSONObject header = new JSONObject();
        try {
            header.put("os", "Android");
            header.put("device_platform", "android");
            header.put("os_version", Build.VERSION.RELEASE);
            header.put("os_api", Build.VERSION.SDK_INT);
            header.put("device_model", Build.MODEL);
            header.put("device_brand", Build.BRAND);
            header.put("device_manufacturer", Build.MANUFACTURER);
            // Takes the first supported ABI, which is the preferred one, or an empty string when
            // the list is empty.
            header.put("cpu_abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
            header.put("language", Locale.getDefault().getLanguage());
            header.put("region", Locale.getDefault().getCountry());
            // The raw offset in milliseconds divided by 3,600,000 gives whole hours, truncated
            // toward zero and without daylight saving. For example, 19,800,000 ms (UTC+5:30) gives
            // 5.
            header.put("timezone", TimeZone.getDefault().getRawOffset() / 3600000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return header;
    }
}
