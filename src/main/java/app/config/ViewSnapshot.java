package app.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One native view as the picker reports it: its SnapshotNode identity plus what DomCollector
 * measures on screen, and the snapshots of its collected descendants.
 */
public class ViewSnapshot {
    public String pageKey;
    public String elementPath;
    public List<Integer> positions;
    public String text;

    /**
     * Integer.MAX_VALUE when fully visible and not covered, else 0.
     */
    public int zIndex;

    /**
     * The view is shown only because the collector shows all views.
     */
    public boolean untracked;

    /**
     * Position on screen (x, y).
     */
    public int[] location;
    public int width;
    public int height;
    public boolean isWebView;
    public List<ViewSnapshot> children = new ArrayList<ViewSnapshot>();

    /**
     * Only the identity is copied. Location, size, zIndex and flags keep their defaults until
     * measured.
     */
    public ViewSnapshot(SnapshotNode node) {
        pageKey = node.pageKey;
        elementPath = node.elementPath;
        // Shares the node's list rather than copying it, so a change to one shows in the other.
        positions = node.positions;
        text = node.text;
    }

    /**
     * The view's rectangle in screen pixels, in the same form as WebNode.WebFrame.toJson.
     */
    public JSONObject getFrameJson() throws JSONException {
        // Without a measured location, the frame starts at 0,0.
        int x = location != null ? location[0] : 0;
        int y = location != null ? location[1] : 0;
        return new WebNode.WebFrame(x, y, width, height).toJson();
    }
}
