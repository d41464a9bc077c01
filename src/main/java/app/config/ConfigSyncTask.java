/*
 * Fetches remote settings for the logging component and turns them into stored preferences and
 * session state. syncConfig builds a request from the current header. When encryption is on, it
 * adds a freshly generated AES key and IV so the server can encrypt its reply. It posts the
 * request encrypted or plain, then decrypts and unzips the reply. It accepts the reply only if the
 * magic tag matches, and notifies ConfigNotifier. It then checks each setting against its range,
 * writes it to preferences, updates the global header and signals the handler. getFetchInterval
 * reads back the interval that syncConfig stored, so scheduling follows the last accepted config.
 */
package app.config;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ParamMode;
import app.core.applog.AppLog;
import app.log.core.AppLogUrls;

public class ConfigSyncTask extends SyncTask {

    /**
     * 实例化
     * @param appContext 注入
     */
    public ConfigSyncTask(AppContext appContext) {
        super(appContext);
        // Restores the time of the last accepted config, which syncConfig writes on every
        // successful sync; it is 0 if no sync has ever succeeded.
        lastConfigTime = appContext.session.prefs.getLong("app_log_last_config_time", 0);
    }

    /**
     * 从服务端拉取配置，写入本地偏好设置并通知相关模块。
     * @return 取得有效配置时为 true，否则为 false
     * @throws JSONException
     */
    @Override
    public boolean syncConfig() throws JSONException {
        HeaderInfo headerInfo = appContext.header;
        JSONObject requestHeader = headerInfo.getHeader();
        int version = headerInfo.getVersion();
        // Without a nonzero header version and a header object, no request is made and the method
        // returns false.
        if (  version != 0 && requestHeader != null) {

            JSONObject jsonObject = new JSONObject();
            //参数一：固定值，magic ...
            jsonObject.put("magic_tag", "ss_app_log");
            jsonObject.put("header", requestHeader);
            // Wall-clock time in milliseconds at which this request body was built.
            jsonObject.put("_gen_time", System.currentTimeMillis());

            if (appContext.session.appConfig.filterEvents) {
                // Sent only when event filtering is on; the same flag later decides whether
                // settings are rebuilt from the returned config.
                jsonObject.put("event_filter", 1);
            }

            if (AppLog.encrypt) {
                String[] keys = null;
                try {
                    KeyGenerator kgen = KeyGenerator.getInstance("AES");
                    SecureRandom random = new SecureRandom();
                    //128位，固定长度
                    kgen.init(128, random);
                    keys = new String[2];
                    //随机密钥，编码后长度应为32
                    keys[0] = Utils.toHex(kgen.generateKey().getEncoded());
                    //byte[8], 每个值随机数；
                    byte[] iv = new byte[8];
                    random.nextBytes(iv);
                    //参数４：String长度16；
                    keys[1] = Utils.toHex(iv);
                    // Any length mismatch, or any exception during generation, drops both values,
                    // so the request carries no key or IV and the plain post path is taken later.
                    if (TextUtils.isEmpty(keys[0]) || keys[0].length() != 32
                            || TextUtils.isEmpty(keys[1]) || keys[1].length() != 16)
                        keys = null;
                } catch (Throwable e) {
                    keys = null;
                }
                if (keys != null) {
                    //四参加key，iv！！
                    jsonObject.put("key", keys[0]);
                    jsonObject.put("iv", keys[1]);
                }
            }

            // The URL gets the header's query parameters in L1 mode and is then reformatted with
            // the shared URL format.
            String url = RequestHelper.formatUrl(UrlBuilder.appendParams(appContext.context, headerInfo.getHeader(), AppLogUrls.URL_SETTINGS, true, ParamMode.L1), RequestHelper.urlFormat);

            HashMap<String, String> headers = RequestHelper.getHeaders();
            int encType = 0;//加密
            byte[] data = null;
            String response = null;
            try {
                // The gzipped JSON text, including key and IV when present, is the body for both
                // the encrypted and the plain post.
                data = Utils.gzip(jsonObject.toString());
                String key = jsonObject.optString("key");
                String iv = jsonObject.optString("iv");
                // The mode is decided from the JSON fields rather than from the keys array, so a
                // failed key generation means a plain post.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(iv)) {
                    encType = 1;
                }


                //参数四：key，iv，非空
                if (encType == 1) {
                    // A null reply here switches encType back to 0, so the same body is re-sent
                    // through the plain post below.
                    byte[] bytes = AppLog.getNetworkClient().postEncrypted(url, data, headers);
                    if (bytes != null) {
                        byte[] plain = null;
                        try {
                            //AES/CBC/PKCS7Padding 解密
                            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
                            //对称密钥，加密密钥；
                            byte[] array = new byte[key.length()];
                            for (int i = 0; i < array.length; i++) {
                                array[i] = (byte) key.charAt(i);
                            }
                            SecretKeySpec skeySpec = new SecretKeySpec(array, "AES");
                            array = new byte[iv.length()];
                            for (int i = 0; i < array.length; i++) {
                                array[i] = (byte) iv.charAt(i);
                            }
                            IvParameterSpec ivSpec = new IvParameterSpec(array);

                            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

                            plain = cipher.doFinal(bytes);

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        // If decryption throws, the undecrypted bytes are read as the response
                        // text instead.
                        if (plain == null) {
                            response = new String(bytes);
                        } else {
                            // A decrypted payload is expected to be gzipped; if gunzip returns
                            // null, response stays null and the sync fails.
                            plain = Utils.gunzip(plain);
                            if (plain != null)
                                response = new String(plain);
                        }
                    } else {
                        //加密请求无返回时改用普通请求
                        encType = 0;
                    }
                }

                // Reached when no key or IV was sent, or when the encrypted post returned nothing;
                // a thrown error leaves response null.
                if (encType == 0) {
                    try {
                        response = AppLog.getNetworkClient().post(url, data, headers);
                    } catch (Throwable e2) {
                        e2.printStackTrace();
                    }
                }
            } catch (Throwable e) {
                // Failures in gzip or in the encrypted path end up here with response still null.
                e.printStackTrace();
            }

            JSONObject configData = null;
            if (response != null) {
                try {
                    //解析服务端返回的数据
                    configData = new JSONObject(response);
                    // The whole parsed reply goes to RequestHelper before the magic tag is
                    // checked.
                    RequestHelper.handleConfig(configData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            //最后，得到config。
            JSONObject config = null;
            // A reply counts only if it echoes the request's magic tag; otherwise config stays
            // null and the method returns false below.
            boolean hasUpdate = configData != null
                    && "ss_app_log".equals(configData.optString("magic_tag", ""));
            if (hasUpdate) {
                config = configData.optJSONObject("config");
            }
            SessionState session = appContext.session;

            // The notifier learns whether the config differs from the session's current one, and
            // is called even when config is null.
            boolean sameVersion = Utils.jsonEquals(config, session.config);
            ConfigNotifier.getInstance().notifyConfig(!sameVersion, config);
            if (config != null) {

                if (Logger.enabled) {
                    Logger.log("setConfig, " + config.toString(), null);
                }

                //服务端返回的config数据
                session.config = config;

                long now = System.currentTimeMillis();
                SharedPreferences.Editor editor = session.prefs.edit();
                // The value is in seconds and is kept only within 1..604800 (seven days), stored
                // as milliseconds, so 30 becomes 30000. An out-of-range or missing value removes
                // the key.
                long sessionInterval = config.optInt("session_interval", 0);
                if (sessionInterval > 0 && sessionInterval <= 604800) {
                    editor.putLong("session_interval", sessionInterval * 1000);
                } else {
                    editor.remove("session_interval");
                }
                // Defaults to 60 s, which is 60000 ms. Only 10 s to 5 min is stored, so 5 s (5000
                // ms) removes the key.
                long batchEventInterval = config.optInt("batch_event_interval", 60)
                        * 1000L;
                if (batchEventInterval >= 10000L && batchEventInterval <= 5 * 60 * 1000L) {
                    editor.putLong("batch_event_interval", batchEventInterval);
                } else {
                    editor.remove("batch_event_interval");
                }
                int sendLaunchTimely = config.optInt("send_launch_timely", 0);
                // Stored as the raw integer, without conversion to milliseconds, when it lies in
                // 1..604800.
                if (sendLaunchTimely > 0 && sendLaunchTimely <= 604800) {
                    editor.putInt("send_launch_timely", sendLaunchTimely);
                } else {
                    editor.remove("send_launch_timely");
                }
                long ab_test_interval = config.optInt("abtest_fetch_interval", 0);
                // The lower bound is exclusive: 20 s is rejected and 21 s is stored as 21000 ms.
                if (ab_test_interval > 20 && ab_test_interval <= 604800) {
                    editor.putLong("abtest_fetch_interval", ab_test_interval * 1000L);
                } else {
                    editor.remove("abtest_fetch_interval");
                }

                // A missing key falls back to the app's default. Only true is persisted, and the
                // in-memory flag mirrors the result as 1 or 0.
                boolean bavLogCollect = config.optBoolean("bav_log_collect", session.appConfig.logCollectDefault);
                if (bavLogCollect) {
                    editor.putBoolean("bav_log_collect", true);
                } else {
                    editor.remove("bav_log_collect");
                }
                session.logCollectFlag = bavLogCollect ? 1 : 0;

                if (config.optBoolean("bav_ab_config", false)) {
                    editor.putBoolean("bav_ab_config", true);
                } else {
                    editor.remove("bav_ab_config");
                }

                JSONArray realTimeEvents = config.optJSONArray("real_time_events");
                if (realTimeEvents != null && realTimeEvents.length() > 0) {
                    editor.putString("real_time_events", realTimeEvents.toString());
                } else {
                    editor.remove("real_time_events");
                }
                // Reset to null after the stored list is rewritten or removed.
                session.realTimeCache = null;

                int monitorRate = config.optInt("bav_monitor_rate", 0);
                // Treated as a percentage: only 1..100 is kept.
                if (monitorRate > 0 && monitorRate <= 100) {
                    editor.putInt("bav_monitor_rate", monitorRate);
                } else {
                    editor.remove("bav_monitor_rate");
                }

                int httpMonitorPort = config.optInt("http_monitor_port", 0);
                // Unlike the other keys, a missing or non-positive port leaves any previously
                // stored port in place.
                if (httpMonitorPort > 0) {
                    editor.putInt("http_monitor_port", httpMonitorPort);
                }

                editor.putLong("app_log_last_config_time", now);

                // -1 marks the key as absent and keeps the previous stored flag; 0 stores false
                // and any positive value stores true.
                int forbidReportPhoneDetailInfo = config.optInt("forbid_report_phone_detail_info", -1);
                if (forbidReportPhoneDetailInfo >= 0) {
                    editor.putBoolean("forbid_report_phone_detail_info", forbidReportPhoneDetailInfo > 0);
                }

                // Seconds with a default of 21600 (6 h), clamped to 30 min..48 h. For example, 600
                // s gives 600000 ms, which is below 1800000, so 21600000 is stored.
                long fetchInterval = config.optLong("fetch_interval", 21600L) * 1000;
                if (fetchInterval < 1800000L
                        || fetchInterval > 172800000L) {
                    fetchInterval = 21600000L;
                }
                editor.putLong("fetch_interval", fetchInterval);

                // apply updates the in-memory preferences at once, so the read just below sees the
                // value written above.
                editor.apply();

                boolean storedForbidPhoneDetail = session.prefs.getBoolean("forbid_report_phone_detail_info", false);
                // Throws when AppLog has not been initialized, even though the preferences were
                // already applied.
                if (AppLog.headerInfo == null) {
                    throw new IllegalStateException("Applog还未init()");
                } else {
                    HeaderInfo globalHeader = AppLog.headerInfo;
                    globalHeader.forbidPhoneDetail = storedForbidPhoneDetail;

                    if (globalHeader.forbidPhoneDetail) {
                        // When phone detail reporting is forbidden, the SIM serial field in the
                        // header is set to null.
                        globalHeader.put("sim_serial_number", null);
                    }
                }

                // Removing pending message 13 before sending it means only one such message is
                // queued.
                appContext.handler.removeMessages(13);
                appContext.handler.sendEmptyMessage(13);

                if (appContext.session.appConfig.filterEvents) {
                    // Settings are rebuilt from the new config only when event filtering is
                    // enabled.
                    appContext.settings = SettingsBuilder.build(appContext.context, config);
                }

                // True only after a config object was received, stored and signalled.
                return true;
            }
        }
        // Covers a missing header, a failed request, a mismatched tag or a reply without a config
        // object.
        return false;
    }


    @Override
    public long getFetchInterval() {
        // Reads the interval stored by syncConfig; the default is the same 6 h fallback.
        return appContext.session.prefs.getLong("fetch_interval", 21600000L);
    }

    @Override
    public String getName() {
        // Fixed task name.
        return "configer";
    }


    @Override
    public long[] getRetryIntervals() {
        // Uses the retry schedule shared through SchedulePolicy.
        return SchedulePolicy.retryIntervals;
    }

    @Override
    public boolean isEnabled() {
        // The task reports itself as enabled unconditionally.
        return true;
    }
}
