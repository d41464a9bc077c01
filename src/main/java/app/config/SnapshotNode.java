package app.config;

import java.util.ArrayList;
import java.util.List;

/**
 * What identifies one view on a page: the page (activity class name), the path of view classes
 * from the window root down to the view, each view's index in its parent, and the view's text.
 */
public class SnapshotNode {
    /**
     * The activity's class name, else the class name of the view's own context. Empty only when
     * there is no context.
     */
    public String pageKey;

    /**
     * For example "/DecorView/LinearLayout/FrameLayout/Button".
     */
    public String elementPath;

    /**
     * One index per path segment; the root's is 0.
     */
    public List<Integer> positions = new ArrayList<Integer>();

    /**
     * The text of a TextView (and so of a Button), else null.
     */
    public String text;
}
