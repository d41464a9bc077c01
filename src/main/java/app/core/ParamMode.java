package app.core;

/**
 * How many device fields UrlBuilder adds: L0 also adds the L0-only ones (mac_address, uuid,
 * aliyun_uuid, openudid), L1 leaves them out.
 */
public enum ParamMode {
    /**
     * L0 sends more device fields than L1.
     */
    L0, L1
}
