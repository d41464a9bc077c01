package app.core;

/**
 * The base URLs events are sent to: the batched ones and the instant (real-time) ones.
 */
public class UrlSet {
    /**
     * Both arrays are kept as given, not copied.
     */
    public final String[] urls;
    public final String[] instantUrls;

    public UrlSet(String[] urls, String[] instantUrls) {
        this.urls = urls;
        this.instantUrls = instantUrls;
    }
}
