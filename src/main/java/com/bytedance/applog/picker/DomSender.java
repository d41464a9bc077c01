package com.bytedance.applog.picker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import org.json.JSONArray;

/**
 * The picker's upload side: who is picking (the values DomApi.send takes), the size of the default
 * screen, and the handler that shows the server's message when it asks the picker to stop.
 */
public class DomSender {

    /**
     * One screen of an upload: the JPEG screenshot as Base64 text (null when none could be taken),
     * the dom entries of the display and its size in pixels.
     */
    public static class Screen {
        public String image;
        public JSONArray dom;
        public int width;
        public int height;
    }

    /**
     * App id (aid) the picked events belong to.
     */
    public String aid;

    /**
     * Version name of the app being picked.
     */
    public String appVersion;

    /**
     * Cookie of the picking session, as the picker's start handed it over.
     */
    public String cookie;

    /**
     * Width and height of the default display in real pixels.
     */
    public int width;
    public int height;

    /**
     * Main-thread handler; a message's obj is the server's text, shown as a Toast.
     */
    public Handler handler;

    /**
     * Set once the server has asked the picker to stop.
     */
    public volatile boolean stopped;

    public DomSender(final Context context, String aid, String appVersion, String cookie) {
        this.aid = aid;
        this.appVersion = appVersion;
        this.cookie = cookie;
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRealMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        // The main looper lets the Toast show whatever thread sends the message.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A non-string or empty obj shows nothing.
                if (msg.obj instanceof String && ((String) msg.obj).length() > 0) {
                    Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * stopped is volatile, so threads checking it see the change.
     */
    public void setStop(boolean stop) {
        stopped = stop;
    }
}
