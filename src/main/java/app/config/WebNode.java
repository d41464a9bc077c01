package app.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page shown in one WebView: its key (the page URL), its elements, the WebView's frame in
 * window pixels and the element path of the WebView itself.
 */
public class WebNode {
    /**
     * The "page" field of the script's answer.
     */
    public String pageKey;
    public List<WebElement> elements;
    public WebFrame frame;
    public String elementPath;

    /**
     * One page element as WebInfoParser scaled it to pixels.
     */
    public static class WebElement {
        /**
         * For example "/html/body/div/button".
         */
        public String elementPath;
        /**
         * Child index per level from html down. For example, [0, 1, 2] is the third child of body
         * when body is html's second child.
         */
        public List<Integer> positions = new ArrayList<Integer>();
        public String text;
        public WebFrame frame;
        public int zIndex;
        public boolean untracked;
        /**
         * Starts empty, never null; children keep page order.
         */
        public List<WebElement> children = new ArrayList<WebElement>();
    }

    public static class WebFrame {
        public int x;
        public int y;
        public int width;
        public int height;

        public WebFrame(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Keys are x, y, width and height, all whole pixels.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject frame = new JSONObject();
            frame.put("x", x);
            frame.put("y", y);
            frame.put("width", width);
            frame.put("height", height);
            return frame;
        }
    }
}
