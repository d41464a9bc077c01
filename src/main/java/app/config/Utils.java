package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.network.http.body.CompressType;
import app.core.plugin.base.config.MiniApkConfig;

/**
 * The app's helpers: byte and text helpers, the POST that the app's requests go through, and the
 * view helpers of the picker.
 */
public class Utils {

    /**
     * Lower-case hex text of the bytes; null gives null.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two digits, high nibble first. The & 0xf drops the sign, so (byte)
            // 0xAB gives "ab".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Gzip of the text's UTF-8 bytes.
     */
    public static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try closes the gzip stream first, which writes its trailer before the bytes are read
        // out.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /**
     * The gunzipped bytes, or null when they are not gzip data.
     */
    public static byte[] gunzip(byte[] data) {
        // data must not be null: the resulting NullPointerException is not caught here.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Whether two configs hold the same values; two nulls are equal, a null and a config are not.
     */
    public static boolean jsonEquals(JSONObject first, JSONObject second) {
        if (first == null || second == null) {
            return first == second;
        }
        // Equal key counts, plus every key of first being present in second, means the two key
        // sets are equal.
        if (first.length() != second.length()) {
            return false;
        }
        for (Iterator<String> keys = first.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object one = first.opt(key);
            Object other = second.opt(key);
            // Nested objects are compared recursively. Everything else, arrays included, is
            // compared by string form, so 1 and "1" count as equal and array order matters.
            if (one instanceof JSONObject && other instanceof JSONObject) {
                if (!jsonEquals((JSONObject) one, (JSONObject) other)) {
                    return false;
                }
            } else if (other == null || !String.valueOf(one).equals(String.valueOf(other))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A udid is usable when it is not empty and not all zeros (dashes aside).
     */
    public static boolean isValidUdid(String udid) {
        if (TextUtils.isEmpty(udid)) {
            return false;
        }
        // For example, "0000-0000" is not a usable udid and "0000-0001" is.
        for (int i = 0; i < udid.length(); i++) {
            char c = udid.charAt(i);
            if (c != '0' && c != '-') {
                return true;
            }
        }
        return false;
    }

    /**
     * POSTs the body through MiniApkConfig.openConnection, gzip'ed with Content-Encoding: gzip when
     * type is GZIP. Returns the reply's bytes, or null when the status is not 2xx.
     */
    public static byte[] post(String url, byte[] body, CompressType type, String contentType, boolean unused)
            throws IOException {
        // The connection is disconnected in the finally block on every path, including a thrown
        // IOException.
        HttpURLConnection connection = MiniApkConfig.openConnection(url);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            // A null body is sent as an empty body.
            byte[] data = body == null ? new byte[0] : body;
            if (type == CompressType.GZIP) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Closing before toByteArray puts the gzip trailer into the sent bytes.
                try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                    gzip.write(data);
                }
                data = out.toByteArray();
                // Set before getOutputStream, because request properties cannot change once the
                // connection has started.
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            // The status is checked first because getInputStream throws for error statuses. An
            // error reply's body is never read.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KB chunks until end of stream. The caller closes the stream.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The window roots read by the last readWindowRoots(), bottom first.
     */
    private static View[] windowRoots = new View[0];

    /**
     * The view is the root (decor) view of a window: it has no parent view and carries the
     * window's layout params.
     */
    public static boolean isWindowRoot(View view) {
        // A decor view's parent is the platform's ViewRootImpl, not a View, hence the instanceof
        // View test.
        return view != null && !(view.getParent() instanceof View)
                && view.getLayoutParams() instanceof WindowManager.LayoutParams;
    }

    /**
     * The identity of a view: page key, element path and positions from its window root, text.
     * Null for a null view, or, with checkTrackable, for a view ViewUtils does not track.
     */
    public static SnapshotNode getSnapshotNode(View view, boolean checkTrackable) {
        // && binds before ||, so a null view returns null whatever checkTrackable is.
        if (view == null || checkTrackable && !ViewUtils.isTrackable(view)) {
            return null;
        }
        SnapshotNode node = new SnapshotNode();
        StringBuilder path = new StringBuilder();
        View current = view;
        // Walks up from the view, putting each class name and index in front, so both lists end up
        // root first. For example, a Button at index 1 in a LinearLayout at index 0 in a DecorView
        // gives "/DecorView/LinearLayout/Button" and [0, 0, 1].
        while (true) {
            String name = current.getClass().getSimpleName();
            // An anonymous class has an empty simple name, so its full name is used instead.
            if (name.length() == 0) {
                name = current.getClass().getName();
            }
            path.insert(0, "/" + name);
            ViewParent parent = current.getParent();
            if (!(parent instanceof ViewGroup)) {
                // The root has no index in a parent, so 0 is used, keeping one index per path
                // segment.
                node.positions.add(0, 0);
                break;
            }
            node.positions.add(0, ((ViewGroup) parent).indexOfChild(current));
            current = (View) parent;
        }
        node.elementPath = path.toString();
        Context context = pageContext(view);
        node.pageKey = context != null ? context.getClass().getName() : "";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            node.text = text != null ? text.toString() : null;
        }
        return node;
    }

    /**
     * The activity a view belongs to, else the view's own context. A window's decor view may hold a
     * context of its own, so the first child is asked next.
     */
    private static Context pageContext(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            // Activity is itself a ContextWrapper, so this check sits inside the unwrapping loop.
            if (context instanceof Activity) {
                return context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Only the first child is asked, one level per recursion. Its answer is used only when it
        // is an Activity.
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            Context childContext = pageContext(((ViewGroup) view).getChildAt(0));
            if (childContext instanceof Activity) {
                return childContext;
            }
        }
        // Falls back to the view's own context, not the last unwrapped base context.
        return view.getContext();
    }

    /**
     * A native node and its children: element_path, positions, text (when the view has one),
     * frame, zIndex, ignore (untracked), is_webview, children.
     */
    public static JSONObject toJson(ViewSnapshot snapshot) throws JSONException {
        JSONObject object = node(snapshot.elementPath, snapshot.positions, snapshot.text,
                snapshot.getFrameJson(), snapshot.zIndex, snapshot.untracked);
        // is_webview follows the shared fields. A web element never carries it.
        object.put("is_webview", snapshot.isWebView);
        JSONArray children = new JSONArray();
        for (ViewSnapshot child : snapshot.children) {
            children.put(toJson(child));
        }
        object.put("children", children);
        return object;
    }

    /**
     * A web element and its children, in the form of toJson(ViewSnapshot) without is_webview.
     */
    public static JSONObject toJson(WebNode.WebElement element) throws JSONException {
        JSONObject object = node(element.elementPath, element.positions, element.text,
                element.frame.toJson(), element.zIndex, element.untracked);
        JSONArray children = new JSONArray();
        for (WebNode.WebElement child : element.children) {
            children.put(toJson(child));
        }
        object.put("children", children);
        return object;
    }

    /**
     * The fields a native node and a web element share, in the order both are sent.
     */
    private static JSONObject node(String elementPath, List<Integer> positions, String text,
            JSONObject frame, int zIndex, boolean untracked) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("element_path", elementPath);
        object.put("positions", new JSONArray(positions));
        // There is no "text" key for views without text, so receivers must treat the key as
        // optional.
        if (text != null) {
            object.put("text", text);
        }
        object.put("frame", frame);
        object.put("zIndex", zIndex);
        object.put("ignore", untracked);
        return object;
    }

    /**
     * Reads the root views of the process's windows from WindowManagerGlobal, where the platform
     * keeps them in the order they were added, and puts them in the order the platform stacks
     * them: by window type (an activity's base window under its dialogs, sub-windows and system
     * windows above), then in the order added. None when they cannot be read.
     */
    public static void readWindowRoots() {
        View[] roots = new View[0];
        try {
            // Reads a hidden platform class by reflection. Any failure leaves an empty array, and
            // that empty array replaces the last list.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field viewsField = global.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            Field lockField = global.getDeclaredField("mLock");
            lockField.setAccessible(true);
            // Copied under the platform's own lock, so a window added or removed meanwhile cannot
            // change the list during the copy.
            synchronized (lockField.get(instance)) {
                List<?> views = (List<?>) viewsField.get(instance);
                roots = views.toArray(new View[0]);
            }
            // Arrays.sort on objects is stable, so roots of equal type keep the order they were
            // added. For example, an activity's base window (type 1) sorts before its dialog (type
            // 2).
            Arrays.sort(roots, new Comparator<View>() {
                @Override
                public int compare(View first, View second) {
                    return Integer.compare(windowType(first), windowType(second));
                }
            });
        } catch (Exception e) {
            Logger.log("picker: window roots unreadable", e);
        }
        windowRoots = roots;
    }

    private static int windowType(View root) {
        ViewGroup.LayoutParams params = root.getLayoutParams();
        // A root without window layout params counts as type 0 and sorts first.
        return params instanceof WindowManager.LayoutParams
                ? ((WindowManager.LayoutParams) params).type : 0;
    }

    /**
     * The window roots readWindowRoots() read last.
     */
    public static View[] getWindowRoots() {
        // Callers get the shared array itself and must not change it. Each read replaces it rather
        // than changing it.
        return windowRoots;
    }
}
