// Example of the picker's caller (what starts the analytics library's picker): uploads the screen shown once.
package standin;

import android.app.Activity;
import android.view.View;

import com.bytedance.applog.picker.DomSender;

import app.config.DomCollector;
import app.config.Utils;
import app.config.ViewUtils;
import app.core.picker.PickerHost;

public class PickerExample {

    /**
     * Collects every window root of the process into the page of its display, marks the
     * collection finished and flushes it to the picker server through the sender's session. Runs
     * on the activity's main thread; the upload happens there once no WebView answer is pending
     * (else the last answer's handleMessage sends it). Returns the collector.
     */
    public static DomCollector run(Activity activity, DomSender sender) {
        final DomCollector collector = new DomCollector();
        collector.host = new PickerHost(sender);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.readWindowRoots();
                for (View root : Utils.getWindowRoots()) {
                    int displayId = ViewUtils.getDisplayId(root);
                    DomCollector.PageEntry page = collector.displayPages.get(displayId);
                    if (page == null) {
                        page = new DomCollector.PageEntry();
                        collector.displayPages.put(displayId, page);
                    }
                    collector.collectViews(root, null, page);
                }
                collector.hasPending = true;
                collector.flush();
            }
        });
        return collector;
    }
}
