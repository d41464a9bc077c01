/*
 * Turns the stored device id into a digit-only string. getDeviceId reads "device_id" from the
 * static prefs and falls back to a freshly generated id. It uppercases the id, keeps the first 19
 * characters and maps each one through a switch. Digits stay, letters become their phone-keypad
 * digit and everything else becomes 0. prefs must be assigned before the first call, since it is
 * dereferenced without a null check.
 */
package app.tea.device;

import android.content.SharedPreferences;
import android.text.TextUtils;

import app.core.applog.AppLog;
import app.core.plugin.base.config.MiniApkConfig;

/**
 * 将 device_id 按电话键盘规则转换为纯数字（最多 19 位）
 */
public class DeviceIdProvider {
    public static boolean initialized;
    public static SharedPreferences prefs;

    public static String getDeviceId() {
        SharedPreferences prefs = DeviceIdProvider.prefs;
        // The fallback is generated on every call, even when a stored id exists, and it is not
        // written back to prefs here.
        String id = prefs.getString("device_id", AppLog.generateDeviceId());
        String transferId;
        if (!TextUtils.isEmpty(id)) {
            // Uppercasing lets lowercase letters hit the case labels, e.g. "ab-12" becomes "AB-12"
            // and then "22012".
            String savedId = id.toUpperCase();
            StringBuilder sb = new StringBuilder();
            // The result never exceeds 19 digits; a 36-character id contributes only its first 19
            // characters.
            int length = Math.min(savedId.length(), 19);
            for (int i = 0; i < length; ++i) {
                char c = savedId.charAt(i);
                switch (c) {
                    case '0':
                        sb.append('0');
                        break;
                    case '1':
                        sb.append('1');
                        break;
                    case '2':
                        sb.append('2');
                        break;
                    case '3':
                        sb.append('3');
                        break;
                    case '4':
                        sb.append('4');
                        break;
                    case '5':
                        sb.append('5');
                        break;
                    case '6':
                        sb.append('6');
                        break;
                    case '7':
                        sb.append('7');
                        break;
                    case '8':
                        sb.append('8');
                        break;
                    case '9':
                        sb.append('9');
                        break;
                    // Letters follow the keypad groups ABC=2, DEF=3 through WXY=9; Q and Z have no
                    // case and fall to the default 0.
                    case 'A':
                        sb.append('2');
                        break;
                    case 'B':
                        sb.append('2');
                        break;
                    case 'C':
                        sb.append('2');
                        break;
                    case 'D':
                        sb.append('3');
                        break;
                    case 'E':
                        sb.append('3');
                        break;
                    case 'F':
                        sb.append('3');
                        break;
                    case 'G':
                        sb.append('4');
                        break;
                    case 'H':
                        sb.append('4');
                        break;
                    case 'I':
                        sb.append('4');
                        break;
                    case 'J':
                        sb.append('5');
                        break;
                    case 'K':
                        sb.append('5');
                        break;
                    case 'L':
                        sb.append('5');
                        break;
                    case 'M':
                        sb.append('6');
                        break;
                    case 'N':
                        sb.append('6');
                        break;
                    case 'O':
                        sb.append('6');
                        break;
                    case 'P':
                        sb.append('7');
                        break;
                    case 'R':
                        sb.append('7');
                        break;
                    case 'S':
                        sb.append('7');
                        break;
                    case 'T':
                        sb.append('8');
                        break;
                    case 'U':
                        sb.append('8');
                        break;
                    case 'V':
                        sb.append('8');
                        break;
                    case 'W':
                        sb.append('9');
                        break;
                    case 'X':
                        sb.append('9');
                        break;
                    case 'Y':
                        sb.append('9');
                        break;
                    // Covers Q, Z, punctuation such as '-' and any non-ASCII character.
                    default:
                        sb.append('0');
                }
            }
            MiniApkConfig.log("ApplogInitiator", sb.toString());
            transferId = sb.toString();
        } else {
            // An empty or null id yields "0", and a non-empty one yields at least one digit, so
            // the result is never empty.
            transferId = "0";
        }

        return transferId;
    }
}
