package app.config;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the page-info answer of one WebView into WebElements: page (CSS) pixels are multiplied by
 * scale and moved by the WebView's location in its window.
 */
public class WebInfoParser {

    /**
     * Real width of the default display in pixels; 0 until DomCollector has measured it.
     */
    public static int screenWidth = 0;

    /**
     * Scale per page key, kept for the process lifetime.
     */
    public static Map<String, Double> scaleCache = new HashMap<String, Double>();

    public WebView webView;

    /**
     * The WebView's location in its window (x, y).
     */
    public int[] location = new int[2];

    /**
     * Screen pixels per page pixel; 0.0 until set.
     */
    public double scale = 0.0D;

    /**
     * When false, elements the page reports as ignored (disabled) are left out and their children
     * take their place.
     */
    public boolean showAll;

    public WebInfoParser(WebView webView, boolean showAll) {
        this.webView = webView;
        this.showAll = showAll;
    }

    /**
     * One element of the answer's "info" (or "children") array, with its children.
     */
    public WebNode.WebElement parseElement(JSONObject info) {
        WebNode.WebElement element = new WebNode.WebElement();
        element.elementPath = info.optString("element_path");
        JSONArray positions = info.optJSONArray("positions");
        if (positions != null) {
            for (int i = 0; i < positions.length(); i++) {
                element.positions.add(positions.optInt(i));
            }
        }
        // Uses has() so that an absent text stays null and is not sent, while an empty text is
        // kept.
        element.text = info.has("text") ? info.optString("text") : null;
        // A missing zIndex reads as 0, and a missing ignore as false.
        element.zIndex = info.optInt("zIndex");
        element.untracked = info.optBoolean("ignore");
        JSONObject frame = info.optJSONObject("frame");
        // A missing frame reads as zeros, giving a zero-size frame at the WebView's location.
        if (frame == null) {
            frame = new JSONObject();
        }
        // For example, with scale 2.75 and location (0, 210), a page frame of x 10, y 20 and width
        // 100 gives x 28, y 265 and width 275. While scale is still 0.0, every frame collapses to
        // the location with size 0.
        element.frame = new WebNode.WebFrame(
                location[0] + (int) Math.round(frame.optDouble("x", 0) * scale),
                location[1] + (int) Math.round(frame.optDouble("y", 0) * scale),
                (int) Math.round(frame.optDouble("width", 0) * scale),
                (int) Math.round(frame.optDouble("height", 0) * scale));
        // showAll filters only the children. The element passed in is always kept.
        addChildren(info.optJSONArray("children"), element.children);
        return element;
    }

    private void addChildren(JSONArray children, List<WebNode.WebElement> into) {
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (child == null) {
                continue;
            }
            // For example, an ignored div holding two buttons adds the buttons to the div's
            // parent. Nested ignored levels each lift their children one level more.
            if (!showAll && child.optBoolean("ignore")) {
                addChildren(child.optJSONArray("children"), into);
            } else {
                into.add(parseElement(child));
            }
        }
    }
}
