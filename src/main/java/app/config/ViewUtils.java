package app.config;

import android.view.Display;
import android.view.View;

/**
 * Checks the picker uses to decide which views to list and which display they are on.
 */
public class ViewUtils {

    /**
     * A view is tracked when it can take input: a disabled view sends no clicks, so the picker
     * lists it only when it shows all views.
     */
    public static boolean isTrackable(View view) {
        return view != null && view.isEnabled();
    }

    /**
     * The id of the display the view is attached to; a view not attached counts as on the
     * default display.
     */
    public static int getDisplayId(View view) {
        // getDisplay returns null while the view is not attached to a window.
        Display display = view.getDisplay();
        return display != null ? display.getDisplayId() : Display.DEFAULT_DISPLAY;
    }

    public static boolean isDefaultDisplay(int displayId) {
        return displayId == Display.DEFAULT_DISPLAY;
    }
}
