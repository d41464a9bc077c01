package app.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header sent with every analytics request. Its version counts the changes, so 0 means the
 * header is not filled yet.
 */
public class HeaderInfo {
    private final JSONObject header = new JSONObject();
    /**
     * Volatile so getVersion sees put's increments without taking the lock.
     */
    private volatile int version;

    /**
     * When true the phone's detail fields (sim_serial_number) are left out.
     */
    public boolean forbidPhoneDetail;

    /**
     * Returns the live object, not a copy, and reading it is not synchronized with put.
     */
    public JSONObject getHeader() {
        return header;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Sets one field; a null value removes it.
     */
    public synchronized void put(String key, Object value) {
        try {
            header.put(key, value);
            // Only a put that succeeds is counted. A key rejected with JSONException leaves the
            // version unchanged.
            version++;
        } catch (JSONException e) {
            Logger.log("put " + key, e);
        }
    }
}
