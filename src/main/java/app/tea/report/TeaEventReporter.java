/*
 * Builds event-collection payloads and posts them to a collection endpoint. Callers get the shared
 * instance from getInstance and pass an event name and parameters to buildPayload. They then hand
 * the resulting string to send, which reports whether the server acknowledged it. header and user
 * are instance fields reused across calls, so each buildPayload overwrites user_unique_id and
 * header.custom on the shared singleton.
 */
package app.tea.report;

import app.config.Utils;
import app.tea.device.DeviceIdProvider;
import sdk.lib.stark.log.Logger;
import app.core.network.http.body.CompressType;
import app.core.plugin.base.config.MiniApkConfig;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件上报：组装事件数据并发送
 */
public class TeaEventReporter {
    public static volatile TeaEventReporter instance;
    public JSONObject header = new JSONObject();
    public JSONObject user = new JSONObject();
    public boolean testMode = false;
    public Context context = null;

    /**
     * Double-checked locking; the volatile field makes the fully constructed instance visible to
     * threads that skip the lock.
     */
    public static TeaEventReporter getInstance() {
        if (instance == null) {
            synchronized (TeaEventReporter.class) {
                if (instance == null) {
                    instance = new TeaEventReporter();
                }
            }
        }
        return instance;
    }

    public String buildPayload(String event, JSONObject jsonObject) {
        // Parameters go in as a JSON string, not a nested object, and null becomes "{}".
        String paramsStr = (jsonObject == null ? "{}" : jsonObject.toString());
        String mid = getUniqueId();
        MiniApkConfig.log("StarkTeaSDK", "collect: " + mid);
        try {

            user.put("user_unique_id", TextUtils.isEmpty(mid) ? "errorUUID" : mid);
            header.put("custom", "{}");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject evt = new JSONObject();
        try {
            evt.put("event", event);
            // Stores epoch milliseconds from Calendar.
            evt.put("local_time_ss", Calendar.getInstance().getTimeInMillis());
            evt.put("params", paramsStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray arrays = new JSONArray();
        arrays.put(evt);

        JSONObject singleObj = new JSONObject();
        try {
            singleObj.put("events", arrays);
            singleObj.put("header", header);
            singleObj.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray observerArray = new JSONArray();
        observerArray.put(singleObj);
        // For example, buildPayload("open", null) gives a one-element array. Its object holds
        // events [{event:"open", local_time_ss:<ms>, params:"{}"}], header {custom:"{}"} and user
        // {user_unique_id:<id>}.
        return observerArray.toString();
    }

    public boolean send(String payload) throws IOException, JSONException {
        MiniApkConfig.log("StarkTeaSDK", "post: " + payload);

        String url = "https://events.example/v1/list";

        // testMode only swaps the endpoint; the payload is unchanged.
        if (testMode) {
            url = "https://events-test.example/et_api/logview/web_verify/?from=node/v1/list";
        }

        byte[] params = payload.getBytes(Charset.forName("UTF-8"));
        byte[] responseByte = Utils.post(url, params, CompressType.NONE, "application/json", false);
        if (responseByte != null) {
            String responseString = new String(responseByte);
            JSONObject response = new JSONObject(responseString);
            MiniApkConfig.log("StarkTeaSDK", "collect: response:" + responseString);
            // Success means an "e" field equal to 0 or a "data" field equal to "success". A
            // non-JSON reply throws JSONException to the caller.
            return (response.has("e") && response.getInt("e") == 0) ||
                    (response.has("data") && !TextUtils.isEmpty(response.getString("data"))
                            && response.getString("data").equals("success"));
        }

        return false;

    }

    public static String getUniqueId() {
        String did = DeviceIdProvider.getDeviceId();
        if (TextUtils.isEmpty(did)) {
            did = "nodid";
            return did;
        }
        String message = "getDeviceId: " + did;
        Logger logger = MiniApkConfig.logger;
        // Logs only when logLevel is at or below Log.WARN and a logger is set.
        if (logger != null && MiniApkConfig.logLevel <= Log.WARN) {
            logger.debug("StarkTeaSDK", message, null);
        }
        return did;
    }
}
