package app.config;


import com.bytedance.applog.picker.DomSender;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.network.http.body.CompressType;

/**
 * The picker's server: one POST of all screens of a collection.
 */
public class DomApi {

    public static final String URL_LAYOUT = "https://picker.example/simulator/mobile/layout";

    /**
     * Posts {"aid", "app_version", "cookie", "screens": [{"img", "dom", "width", "height"}]} and
     * returns the server's JSON answer, or null when the request failed or the answer is not
     * JSON. A screen without screenshot or dom is sent without those keys.
     */
    public static JSONObject send(String aid, String appVersion, String cookie, List<DomSender.Screen> screens) {
        try {
            JSONObject body = new JSONObject();
            body.put("aid", aid);
            body.put("app_version", appVersion);
            body.put("cookie", cookie);
            JSONArray screenArray = new JSONArray();
            for (DomSender.Screen screen : screens) {
                JSONObject screenObject = new JSONObject();
                // org.json's put with a null value removes the key, which is why a screen without
                // image or dom is sent without those keys.
                screenObject.put("img", screen.image);
                screenObject.put("dom", screen.dom);
                screenObject.put("width", screen.width);
                screenObject.put("height", screen.height);
                screenArray.put(screenObject);
            }
            body.put("screens", screenArray);
            byte[] response = Utils.post(URL_LAYOUT, body.toString().getBytes(Charset.forName("UTF-8")),
                    CompressType.NONE, "application/json; charset=utf-8", false);
            // Utils.post gives null only for a non-2xx status. Network errors throw and reach the
            // catch below.
            if (response == null) {
                Logger.log("picker: no answer from " + URL_LAYOUT, null);
                return null;
            }
            // An answer that is not JSON throws JSONException here. The catch turns it into null,
            // the same as a failed request.
            return new JSONObject(new String(response, Charset.forName("UTF-8")));
        } catch (Exception e) {
            Logger.log("picker: upload failed", e);
            return null;
        }
    }
}
