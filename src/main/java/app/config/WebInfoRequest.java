package app.config;

import android.os.Bundle;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Posted to a WebView by DomCollector.collectViews: runs the page-info script in the page and
 * hands the answer (a JSON string literal, "null" when the page gave none) to the collector's
 * handler, with the WebView as obj and the answer under "web_info".
 */
public class WebInfoRequest implements Runnable {

    /**
     * Answers {"page": URL, "info": [top-level elements of body]}; each element has element_path,
     * positions, text (its own text nodes), frame (CSS pixels, relative to the viewport), zIndex,
     * ignore (disabled) and children. Elements that are not rendered are left out,
     * and so are top-level ones of no width (the scale divides by it).
     */
    static final String SCRIPT = "(function(){"
            + "function node(e,path,pos){"
            + "var r=e.getBoundingClientRect(),s=window.getComputedStyle(e),t='';"
            + "for(var c=e.firstChild;c;c=c.nextSibling){if(c.nodeType==3){t+=c.nodeValue.trim();}}"
            + "var o={element_path:path,positions:pos,"
            + "frame:{x:r.left,y:r.top,width:r.width,height:r.height},"
            + "zIndex:parseInt(s.zIndex)||0,ignore:!!e.disabled,children:[]};"
            + "if(t){o.text=t;}"
            + "for(var i=0;i<e.children.length;i++){var k=e.children[i];"
            + "if(k.getClientRects().length>0){"
            + "o.children.push(node(k,path+'/'+k.tagName.toLowerCase(),pos.concat([i])));}}"
            + "return o;}"
            + "var b=document.body,info=[];"
            + "if(b){var bi=Array.prototype.indexOf.call(document.documentElement.children,b);"
            + "for(var i=0;i<b.children.length;i++){var k=b.children[i];"
            + "if(k.getBoundingClientRect().width>0){"
            + "info.push(node(k,'/html/body/'+k.tagName.toLowerCase(),[0,bi,i]));}}}"
            + "return JSON.stringify({page:location.href,info:info});"
            + "})()";

    private final DomCollector collector;
    private final WebView webView;

    public WebInfoRequest(DomCollector collector, WebView webView) {
        this.collector = collector;
        this.webView = webView;
    }

    @Override
    public void run() {
        // evaluateJavascript has to be called on the WebView's thread, which is why this runs as a
        // Runnable posted to the WebView; the callback comes back on that thread too.
        webView.evaluateJavascript(SCRIPT, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // obtainMessage ties the message to collector.handler, so sendMessage below
                // delivers it there.
                Message message = collector.handler.obtainMessage();
                // obj carries the WebView so the handler can tell which view answered when several
                // requests are out.
                message.obj = webView;
                Bundle data = new Bundle();
                // The value is passed on unparsed; the receiver must unquote the JSON string
                // literal before reading the object.
                data.putString("web_info", value);
                message.setData(data);
                collector.handler.sendMessage(message);
            }
        });
    }
}
