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
    public static class a_2 {
        public String a;
        public JSONArray b;
        public int c;
        public int d;
    }

    /**
     * App id (aid) the picked events belong to.
     */
    public String g;

    /**
     * Version name of the app being picked.
     */
    public String h;

    /**
     * Cookie of the picking session, as the picker's start handed it over.
     */
    public String i;

    /**
     * Width and height of the default display in real pixels.
     */
    public int j;
    public int k;

    /**
     * Main-thread handler; a message's obj is the server's text, shown as a Toast.
     */
    public Handler l;

    /**
     * Set once the server has asked the picker to stop.
     */
    public volatile boolean stopped;

    public DomSender(final Context context, String aid, String appVersion, String cookie) {
        g = aid;
        h = appVersion;
        i = cookie;
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRealMetrics(metrics);
        j = metrics.widthPixels;
        k = metrics.heightPixels;
        l = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj instanceof String && ((String) msg.obj).length() > 0) {
                    Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    public void setStop(boolean stop) {
        stopped = stop;
    }
}
