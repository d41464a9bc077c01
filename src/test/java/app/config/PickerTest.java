/*
 * Robolectric tests for the layout picker. DomCollector walks a view tree into ViewSnapshot nodes,
 * waits for the page answers of the WebViews it found, scales those answers through WebInfoParser,
 * and uploads screens to the local server's layout path. screen() builds a fixed button layout,
 * collect() registers a page entry and walks the decor view, and answer() builds the message a
 * WebView's reply arrives in.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bytedance.applog.picker.DomSender;
import com.bytedance.stark.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.core.picker.PickerHost;
import app.core.plugin.base.config.MiniApkConfig;
import standin.PickerExample;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    /**
     * The picker posts each layout upload to this path, and the tests read every body back from
     * the server by it.
     */
    private static final String LAYOUT = "/simulator/mobile/layout";
    private File dir;
    private StandInServer server;
    private WebView webView;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new temporary directory, so a picker_reply.json written by one test
        // does not reach another.
        dir = Files.createTempDirectory("picker").toFile();
        server = StandInServer.start(dir);
        System.setProperty(MiniApkConfig.SERVER_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs every task queued on the main looper, so posted uploads, clicks and toasts have
     * happened before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject lastUpload() throws Exception {
        List<byte[]> bodies = server.bodies(LAYOUT);
        // Parses the newest body posted to the layout path. It throws an index error if nothing
        // was uploaded.
        return new JSONObject(new String(bodies.get(bodies.size() - 1), StandardCharsets.UTF_8));
    }

    /**
     * Depth-first search for the first snapshot whose text equals the given one. It returns null
     * when no node matches or the tree is null.
     */
    private static ViewSnapshot find(ViewSnapshot node, String text) {
        if (node == null || text.equals(node.text)) {
            return node;
        }
        for (ViewSnapshot child : node.children) {
            ViewSnapshot found = find(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Robolectric's WebView never takes a size or frame (the device's part): this one does. */
    static class SizedWebView extends WebView {
        SizedWebView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Takes the full size the parent offers, so the 200 by 100 layout params become the
            // view's measured size.
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The frame is set explicitly before calling super, so getLocationInWindow reports
            // where the parent placed the view.
            setLeft(l);
            setTop(t);
            setRight(r);
            setBottom(b);
            super.onLayout(changed, l, t, r, b);
        }
    }

    /** Activity showing A, then B over A's right half, a disabled C and maybe a WebView. */
    private Activity screen(boolean withWebView) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        FrameLayout root = new FrameLayout(activity);
        String[] texts = {"A", "B", "C"};
        for (int i = 0; i < texts.length; i++) {
            Button button = new Button(activity);
            button.setText(texts[i]);
            // Only C, at index 2, is disabled.
            button.setEnabled(i != 2);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
            // B starts 50 px in and covers the right half of A's 100 px width. C is pushed 300 px
            // down, clear of both.
            params.leftMargin = i == 1 ? 50 : 0;
            params.topMargin = i == 2 ? 300 : 0;
            root.addView(button, params);
        }
        if (withWebView) {
            webView = new SizedWebView(activity);
            FrameLayout.LayoutParams side = new FrameLayout.LayoutParams(200, 100);
            // The WebView sits at x 110, y 300, to the right of C and clear of A and B.
            side.leftMargin = 110;
            side.topMargin = 300;
            root.addView(webView, side);
        }
        activity.setContentView(root);
        // Making the activity visible attaches and lays out the views, so each one has its frame
        // before it is collected.
        controller.start().resume().visible();
        idle();
        return activity;
    }

    private static DomCollector.PageEntry collect(DomCollector collector, Activity activity) {
        DomCollector.PageEntry page = new DomCollector.PageEntry();
        // The page must be registered under display index 0 before collectViews fills it.
        collector.displayPages.put(0, page);
        collector.collectViews(activity.getWindow().getDecorView(), null, page);
        return page;
    }

    @Test
    public void exampleUploadsTheShownDialogAndStopsOnTheServersWord() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        DomSender sender = new DomSender(activity, "1234", "1.0", "cookie");
        // No reply file exists on the first run, so the upload succeeds and the sender is not
        // stopped.
        PickerExample.run(activity, sender);
        idle();

        JSONObject screen = lastUpload().getJSONArray("screens").getJSONObject(0);
        assertTrue(screen.getString("img").length() > 0);
        assertEquals(sender.width, screen.getInt("width"));
        assertEquals(sender.height, screen.getInt("height"));
        JSONObject nativeTree = screen.getJSONArray("dom").getJSONObject(0);
        assertFalse(nativeTree.getBoolean("is_html"));
        assertTrue(nativeTree.getJSONArray("dom").toString().contains("\"text\":\"前往安装\""));
        assertFalse(sender.stopped);

        // A reply with keep false and a message makes the second upload stop the sender and show
        // the message as a toast.
        Files.write(new File(dir, "picker_reply.json").toPath(),
                "{\"data\":{\"keep\":false},\"message\":\"picker closed\"}".getBytes(StandardCharsets.UTF_8));
        PickerExample.run(activity, sender);
        idle();
        assertEquals(2, server.bodies(LAYOUT).size());
        assertTrue(sender.stopped);
        assertEquals("picker closed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coveredAndUntrackedViewsGetZIndexZero() {
        Activity activity = screen(false);
        DomCollector collector = new DomCollector();
        ViewSnapshot root = collect(collector, activity).element;
        // A lies under B and gets z index 0, B is on top and gets Integer.MAX_VALUE, and the
        // disabled C is left out by default.
        assertEquals(0, find(root, "A").zIndex);
        assertEquals(Integer.MAX_VALUE, find(root, "B").zIndex);
        assertNull(find(root, "C"));

        collector = new DomCollector();
        // showAll brings in the disabled C, marked untracked with z index 0, while B stays
        // tracked.
        collector.showAll = true;
        root = collect(collector, activity).element;
        assertTrue(find(root, "C").untracked);
        assertEquals(0, find(root, "C").zIndex);
        assertFalse(find(root, "B").untracked);
    }

    private static Message answer(WebView webView, String json) {
        Message message = Message.obtain();
        message.obj = webView;
        Bundle data = new Bundle();
        // The JSON is quoted as a string literal and stored under web_info, the form in which the
        // collector reads a page answer.
        data.putString("web_info", JSONObject.quote(json));
        message.setData(data);
        return message;
    }

    @Test
    public void pageAnswersAreScaledOncePerPage() throws Exception {
        Activity activity = screen(true);
        DomCollector collector = new DomCollector();
        DomCollector.PageEntry page = collect(collector, activity);
        // The tree holds one WebView, so one page answer is awaited.
        assertEquals(1, collector.pendingWebViews);
        // With a screen width of 1080, the first answer for a page sets its scale: a 360-wide
        // element gives 1080 / 360 = 3. Later answers for the same page reuse 3.
        WebInfoParser.screenWidth = 1080;
        int[] at = new int[2];
        webView.getLocationInWindow(at);

        String element = "{\"element_path\":\"/html/body/div\",\"frame\":{\"x\":10,\"y\":0,\"width\":%d,\"height\":20}}";
        collector.handleMessage(answer(webView, "{\"page\":\"scaled\",\"info\":[" + String.format(element, 360) + "]}"));
        collector.handleMessage(answer(webView, "{\"page\":\"scaled\",\"info\":[" + String.format(element, 540) + "]}"));
        // An answer with no info list and one whose only element has no frame add no page nodes.
        // That leaves the two children from the first two answers.
        collector.handleMessage(answer(webView, "{\"page\":\"scaled\"}"));
        collector.handleMessage(answer(webView, "{\"page\":\"frameless\",\"info\":[{}]}"));

        assertEquals(2, page.children.size());
        assertEquals(3.0, WebInfoParser.scaleCache.get("scaled"), 0.0);
        WebNode second = page.children.get(1);
        // The second page node takes the WebView's window position and its 200 px width. Its
        // element is moved right by 10 × 3 = 30 from the WebView's left and scaled to 540 × 3 =
        // 1620 wide.
        assertEquals(at[1], second.frame.y);
        assertEquals(200, second.frame.width);
        WebNode.WebFrame frame = second.elements.get(0).frame;
        assertEquals(at[0] + 30, frame.x);
        assertEquals(540 * 3, frame.width);
    }

    @Test
    public void flushWaitsForThePageAndSendsEvenWhenItsAnswerIsMalformed() throws Exception {
        Activity activity = screen(true);
        DomCollector collector = new DomCollector();
        // A host around a real DomSender lets flush upload to the local server.
        collector.host = new PickerHost(new DomSender(activity, "1234", "1.0", "cookie"));
        DomCollector.PageEntry page = collect(collector, activity);
        // Marks an upload as due, so flush has work to do but has to hold it while the WebView's
        // answer is pending.
        collector.hasPending = true;
        collector.flush();
        idle();
        // Nothing is uploaded yet, because the page answer has not come back.
        assertTrue(server.bodies(LAYOUT).isEmpty());

        // Malformed JSON still counts as the page's answer. The pending count drops to zero, no
        // page node is added, and the held upload goes out with only the native tree, clearing
        // hasPending.
        collector.handleMessage(answer(webView, "{not json"));
        assertEquals(0, collector.pendingWebViews);
        assertTrue(page.children.isEmpty());
        JSONArray dom = lastUpload().getJSONArray("screens").getJSONObject(0).getJSONArray("dom");
        assertEquals(1, dom.length());
        assertFalse(collector.hasPending);
    }
}
