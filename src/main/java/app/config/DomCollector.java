/*
 * Walks the on-screen native view tree into ViewSnapshot trees, one PageEntry per display, asks
 * each WebView met on the way for its page info, and once every reply is in, serializes native and
 * web DOM with a JPEG screenshot per display and passes them to DomApi.send. collectViews builds
 * the tree, counts each WebView in pendingWebViews and posts a WebInfoRequest for it.
 * handleMessage runs on the main-looper handler for each reply, parses it into a WebNode, attaches
 * it to the PageEntry in displayPages for the WebView's display, decrements the counter and calls
 * flush. flush does nothing until hasPending is set and pendingWebViews is back to zero, so only
 * the last reply triggers the send. The host must be a PickerHost when flush sends, because flush
 * casts it.
 */
package app.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.bytedance.applog.picker.DomSender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.applog.AppLog;
import app.core.picker.PickerHost;

/**
 * helper class to collect Dom info which is shown on the screen.
 */
public class DomCollector implements Handler.Callback {

    /**
     * One display's capture: the root native snapshot, plus the web nodes parsed from replies for
     * WebViews on that display.
     */
    public static class PageEntry {
        /**
         * Native view
         */
        public ViewSnapshot element;
        /**
         * Web views
         */
        public List<WebNode> children = new ArrayList<WebNode>(2);
    }

    /**
     * When true, every view with a snapshot node is recorded, not only trackable ones; its
     * negation is passed to Utils.getSnapshotNode, and it is also passed to WebInfoParser.
     */
    public boolean showAll;

    /**
     * Scratch rect overwritten by getGlobalVisibleRect for each recorded view; it holds no state
     * between views.
     */
    public Rect visibleRect;

    /**
     * Keyed by display id; handleMessage attaches web nodes through it and flush reads it, but
     * neither method adds entries, so a web node whose display has no entry is dropped.
     */
    public Map<Integer, PageEntry> displayPages = new HashMap<Integer, PageEntry>();

    public DomHost host;

    /**
     * flush sends only while this is true, and clears it every time it gets past its gate, even
     * when host or displayPages is null.
     */
    public boolean hasPending = false;

    /**
     * Number of WebInfoRequests posted but not yet answered through handleMessage; flush waits for
     * it to reach zero.
     */
    public int pendingWebViews = 0;

    /**
     * Bound to the main looper with this as callback, so WebView replies are handled in
     * handleMessage on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper(), this);

    public DomCollector() {
        visibleRect = new Rect();
    }

    /**
     * Depth-first: the element built for view becomes the parent of its children's snapshots. If
     * view is not recorded, its children get a null parent, so a recorded child under it is stored
     * as page.element instead.
     */
    public final void collectViews(View view, ViewSnapshot parent, PageEntry page) {
        if (view == null) {
            return;
        }

        // Views accepted by Utils.isWindowRoot are never skipped here. Other views are
        // skipped when they have no size or alpha and no local visible rect. They are also skipped
        // when not VISIBLE, unless an animation with fillAfter still shows them.
        if (!Utils.isWindowRoot(view)
                && ((view.getWidth() <= 0 || view.getHeight() <= 0 || view.getAlpha() <= 0)
                && !view.getLocalVisibleRect(new Rect())
                || view.getVisibility() != View.VISIBLE
                && (view.getAnimation() == null || !view.getAnimation().getFillAfter()))) {
            // Returning here also skips the whole subtree below the view.
            return;
        }

        ViewSnapshot element = null;

        if (showAll || ViewUtils.isTrackable(view)) {
            // A null node records nothing for this view, but its children are still walked.
            SnapshotNode node = Utils.getSnapshotNode(view, !showAll);
            if (node != null) {
                element = new ViewSnapshot(node);
                boolean isVisible = view.getGlobalVisibleRect(visibleRect);
                int height = visibleRect.bottom - visibleRect.top;
                // The view only counts as visible if its on-screen rect covers its full measured
                // size; for example, a measured height of 200 with a visible height of 150 (partly
                // scrolled off) gives false.
                boolean heightVisible = height >= view.getMeasuredHeight();
                int width = visibleRect.right - visibleRect.left;
                boolean widthVisible = width >= view.getMeasuredWidth();
                isVisible = isVisible && heightVisible && widthVisible;
                if (isVisible) {
                    //递归判断父兄View是否遮挡
                    View currentView = view;
                    // Climbs the ancestors. At each level, any sibling after the current view in
                    // child order whose global visible rect intersects the view's rect marks the
                    // view as covered.
                    while (true) {
                        if (!(currentView.getParent() instanceof ViewGroup)) {
                            break;
                        }
                        ViewGroup parentView = (ViewGroup) currentView.getParent();
                        // A hidden ancestor hides the view, whatever its own visibility.
                        if (parentView.getVisibility() != View.VISIBLE) {
                            isVisible = false;
                            break;
                        }
                        int currentIndex = 0;
                        while (currentIndex < parentView.getChildCount() && parentView.getChildAt(currentIndex) != currentView) {
                            currentIndex++;
                        }
                        // Steps past the current view so that only later siblings are checked. If
                        // the view was not found, the index ends at childCount + 1 and the sibling
                        // loop is skipped.
                        currentIndex++;
                        //判断currentView与兄弟View是否遮挡
                        while (currentIndex < parentView.getChildCount()) {
                            Rect visibleRect = new Rect();
                            view.getGlobalVisibleRect(visibleRect);
                            View brotherView = parentView.getChildAt(currentIndex);
                            Rect brotherVisibleRect = new Rect();
                            brotherView.getGlobalVisibleRect(brotherVisibleRect);
                            if (Rect.intersects(visibleRect, brotherVisibleRect)) {
                                isVisible = false;
                                break;
                            }
                            currentIndex++;
                        }
                        if (!isVisible) {
                            break;
                        }
                        currentView = parentView;
                    }
                }
                // Fully visible, uncovered views get Integer.MAX_VALUE; all others get 0.
                element.zIndex = isVisible ? Integer.MAX_VALUE : 0;
                // Untracked views are only recorded when showAll is on, and they always get zIndex
                // 0.
                if (!ViewUtils.isTrackable(view)) {
                    element.untracked = true;
                    element.zIndex = 0;
                }
                element.location = new int[2];
                view.getLocationOnScreen(element.location);
                element.width = view.getWidth();
                element.height = view.getHeight();

                element.isWebView = false;

                // With no recorded ancestor, this snapshot becomes the display's root.
                if (parent == null) {
                    page.element = element;
                }

                if (parent != null) {
                    parent.children.add(element);
                }

                if (view instanceof WebView) {
                    // The counter is raised before posting so flush cannot send until this
                    // WebView's reply has arrived. WebViews are marked tracked even when
                    // isTrackable is false.
                    pendingWebViews++;
                    final WebView webView = (WebView) view;
                    webView.post(new WebInfoRequest(this, webView));
                    element.untracked = false;
                    element.isWebView = true;
                }
            }
        }

        // Children are visited whether or not this view was recorded.
        if (view instanceof ViewParent) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; ++i) {
                collectViews(group.getChildAt(i), element, page);
            }
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Decremented first, so flush still fires when the info is empty or fails to parse.
        pendingWebViews--;
        WebView webView = (WebView) message.obj;
        String webInfo = message.getData().getString("web_info");
        WebInfoParser parser = new WebInfoParser(webView, this.showAll);
        WebNode webNode = null;
        if (!TextUtils.isEmpty(webInfo)) {
            try {
                // Screen width is cached statically from the default display's real metrics. It
                // stays 0 while AppLog.context is null, so it is tried again on the next reply.
                if (WebInfoParser.screenWidth == 0) {
                    Context context = AppLog.context;
                    int widthPixels;
                    if (context != null) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                                .getDefaultDisplay();
                        defaultDisplay.getRealMetrics(metrics);
                        widthPixels = metrics.widthPixels;
                    } else {
                        widthPixels = 0;
                    }
                    WebInfoParser.screenWidth = widthPixels;
                }
                // Fills parser.location before any element is parsed, since parseElement runs
                // after it.
                parser.webView.getLocationInWindow(parser.location);
                // strip the surrounding quotes and unescape the JSON text
                String json = webInfo.substring(1, webInfo.length() - 1).replace("\\\"", "\"")
                        .replace("\\\\", "\\");

                JSONObject infoObject = new JSONObject(json);
                webNode = new WebNode();
                webNode.pageKey = infoObject.optString("page");
                JSONArray infoArray = infoObject.getJSONArray("info");
                List<WebNode.WebElement> elements = new ArrayList<>();
                // Scale is cached per pageKey. Otherwise it is the smallest screenWidth / frame
                // width over all elements, with 0.0 treated as unset: with a 1080 screen and frame
                // widths of 360 and 540, the scales are 3.0 and 2.0, so 2.0 is kept.
                if (WebInfoParser.scaleCache.get(webNode.pageKey) != null) {
                    parser.scale = WebInfoParser.scaleCache.get(webNode.pageKey).doubleValue();
                } else {
                    for (int index = 0; index < infoArray.length(); ++index) {
                        int frameWidth = infoArray.getJSONObject(index).getJSONObject("frame").optInt("width");
                        double scale = (double) WebInfoParser.screenWidth / frameWidth;
                        if (parser.scale == 0.0D) {
                            parser.scale = scale;
                        } else {
                            parser.scale = Math.min(scale, parser.scale);
                        }
                    }

                    WebInfoParser.scaleCache.put(webNode.pageKey, parser.scale);
                }

                // Parsed only after scale and location are set, because parseElement works with
                // both.
                for (int index = 0; index < infoArray.length(); ++index) {
                    elements.add(parser.parseElement(infoArray.getJSONObject(index)));
                }

                webNode.elements = elements;
            } catch (JSONException e) {
                e.printStackTrace();
                // Any JSON error discards the whole reply for this WebView.
                webNode = null;
            }
        }

        if (webNode != null) {
            // save web info to pageEntry
            int[] location = new int[2];
            webView.getLocationInWindow(location);
            // The frame is in window coordinates. elementPath falls back to "" when the WebView
            // has no snapshot node.
            webNode.frame = new WebNode.WebFrame(location[0], location[1], webView.getWidth(), webView.getHeight());
            SnapshotNode node = Utils.getSnapshotNode(webView, !this.showAll);
            webNode.elementPath = node != null ? node.elementPath : "";
            PageEntry pageEntry = this.displayPages.get(ViewUtils.getDisplayId(webView));
            if (pageEntry != null) {
                pageEntry.children.add(webNode);
            }
        }

        // Called after every reply; only the reply that brings the counter to zero lets flush
        // send.
        this.flush();
        return true;
    }

    /**
     * Builds a screen list whose first entry is the default screen, sized from the sender. Each
     * display that has a root snapshot adds its DOM JSON and screenshot, and then all screens go
     * out in one DomApi.send call.
     */
    public final void flush() {
        if (this.hasPending && this.pendingWebViews == 0) {
            DomHost domHost = this.host;
            if (domHost != null) {
                Map<Integer, PageEntry> pages = this.displayPages;
                PickerHost pickerHost = (PickerHost) domHost;
                if (pages != null) {
                    LinkedList<DomSender.Screen> screens = new LinkedList<>();
                    DomSender.Screen defaultScreen = new DomSender.Screen();
                    DomSender domSender = pickerHost.sender;
                    defaultScreen.height = domSender.height;
                    defaultScreen.width = domSender.width;
                    screens.add(defaultScreen);
                    for (Integer displayId : pages.keySet()) {
                        PageEntry page = pages.get(displayId);
                        // Displays with no recorded root are left out entirely.
                        if (page.element == null) {
                            continue;
                        }
                        // the default display shares the first screen entry
                        DomSender.Screen screen;
                        // The default display fills the first entry instead of adding a new one.
                        // Other displays get a new entry sized by DisplayManager; if that lookup
                        // throws, the entry is still added without a size.
                        if (ViewUtils.isDefaultDisplay(displayId.intValue())) {
                            screen = screens.getFirst();
                        } else {
                            screen = new DomSender.Screen();
                            try {
                                Context context = AppLog.context;
                                DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                                screen.height = displayManager.getDisplay(displayId).getHeight();
                                screen.width = displayManager.getDisplay(displayId).getWidth();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            screens.add(screen);
                        }

                        ViewSnapshot element = page.element;
                        List<WebNode> webNodes = page.children;
                        JSONArray domArray;
                        try {
                            // The first object holds the native tree; each web node then adds one
                            // object with is_html true.
                            domArray = new JSONArray();
                            JSONObject nativeObject = new JSONObject();
                            nativeObject.put("pageKey", element.pageKey);
                            nativeObject.put("is_html", false);
                            nativeObject.put("frame", element.getFrameJson());
                            JSONArray nativeDom = new JSONArray();
                            nativeDom.put(Utils.toJson(element));
                            nativeObject.put("dom", nativeDom);
                            domArray.put(nativeObject);
                            for (WebNode webNode : webNodes) {
                                JSONObject webObject = new JSONObject();
                                webObject.put("pageKey", webNode.pageKey);
                                webObject.put("is_html", true);
                                webObject.put("frame", webNode.frame.toJson());
                                webObject.put("element_path", webNode.elementPath);
                                List<WebNode.WebElement> webElements = webNode.elements;
                                JSONArray webDom = new JSONArray();
                                for (WebNode.WebElement webElement : webElements) {
                                    webDom.put(Utils.toJson(webElement));
                                }
                                webObject.put("dom", webDom);
                                domArray.put(webObject);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // On a JSON error, this screen is sent with a null dom.
                            domArray = null;
                        }
                        screen.dom = domArray;

                        // find the root view shown on this display
                        int id = displayId;
                        // Window roots are re-read first, then the first root on this display is
                        // used as the base of the screenshot.
                        Utils.readWindowRoots();
                        View[] views = Utils.getWindowRoots();
                        View rootView = null;
                        for (View candidate : views) {
                            if (Utils.isWindowRoot(candidate) && ViewUtils.getDisplayId(candidate) == id) {
                                rootView = candidate;
                                break;
                            }
                        }

                        Bitmap bitmap = null;
                        if (rootView != null) {
                            rootView.setDrawingCacheEnabled(true);
                            try {
                                // The drawing cache is on only for the copy. RGB_565 with mutable
                                // true is needed so a Canvas can draw on the bitmap. If the copy
                                // throws, the cache is still turned off and bitmap stays null.
                                bitmap = rootView.getDrawingCache().copy(Bitmap.Config.RGB_565, true);
                                rootView.setDrawingCacheEnabled(false);
                            } catch (Exception e) {
                                rootView.setDrawingCacheEnabled(false);
                            }
                        }
                        if (bitmap != null) {
                            // draw every window of this display onto the root screenshot
                            int[] rootLocation = new int[2];
                            rootView.getLocationOnScreen(rootLocation);
                            Canvas canvas = new Canvas(bitmap);
                            if (views.length > 0) {
                                // Each window on this display is drawn at its offset from the
                                // root. For example, with the root at (0,0) and a dialog at
                                // (100,400), the dialog is drawn at (100,400).
                                for (View other : views) {
                                    if (other != null && ViewUtils.getDisplayId(other) == id) {
                                        int[] otherLocation = new int[2];
                                        other.getLocationOnScreen(otherLocation);
                                        other.setDrawingCacheEnabled(true);
                                        try {
                                            canvas.drawBitmap(other.getDrawingCache()
                                                    .copy(Bitmap.Config.RGB_565, true), otherLocation[0] - rootLocation[0],
                                                    otherLocation[1] - rootLocation[1], null);
                                            other.setDrawingCacheEnabled(false);
                                        } catch (Exception e) {
                                            other.setDrawingCacheEnabled(false);
                                        }
                                    }
                                }
                            }
                        }

                        String shot = null;
                        ByteArrayOutputStream stream = null;
                        try {
                            if (bitmap != null) {
                                stream = new ByteArrayOutputStream();
                                // JPEG at quality 15, Base64 without line breaks. A null bitmap
                                // leaves image null and is only logged.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 15, stream);
                                stream.flush();
                                stream.close();
                                shot = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                            } else {
                                Logger.log("shot is null!", null);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Closing a ByteArrayOutputStream twice has no effect, so the second
                            // close in finally is harmless.
                            if (stream != null) {
                                try {
                                    stream.flush();
                                    stream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        screen.image = shot;
                    }

                    DomSender sender = pickerHost.sender;
                    JSONObject response = DomApi.send(sender.aid, sender.appVersion, sender.cookie, screens);
                    if (response != null) {
                        JSONObject data = response.optJSONObject("data");
                        // the server asks to stop picking
                        if (data != null && !data.optBoolean("keep", true)) {
                            String text = response.optString("message");
                            Message stopMessage = pickerHost.sender.handler.obtainMessage();
                            stopMessage.obj = text;
                            pickerHost.sender.handler.sendMessage(stopMessage);
                            pickerHost.sender.setStop(true);
                        }
                    }
                }
            }
            this.hasPending = false;
        }
    }

    /**
     * Has no members; flush casts it to PickerHost to reach the sender.
     */
    public interface DomHost {
    }
}
