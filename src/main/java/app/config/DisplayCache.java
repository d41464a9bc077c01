package app.config;

/**
 * Display values read once for the request parameters.
 */
public class DisplayCache {
    /**
     * "width*height", empty until read.
     */
    public static String resolution;

    /**
     * -1 until read.
     */
    public static int dpi = -1;
}
