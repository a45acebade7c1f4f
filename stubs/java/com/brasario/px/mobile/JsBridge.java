// Stand-in for the engagement SDK core (com.brasario.px.mobile), which no registry serves:
// the object the engagement page reaches as window.<name> (WebViewPresenter adds it). The page
// reads the render object and posts its messages, which reach the listener on the main thread.
package com.brasario.px.mobile;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public class JsBridge {

    public interface JsBridgeListener {
        void handleJsMessage(String message);
    }

    private final JSONObject renderObject;
    private final JsBridgeListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JsBridge(JSONObject renderObject, JsBridgeListener listener) {
        this.renderObject = renderObject;
        this.listener = listener;
    }

    @JavascriptInterface
    public String getRenderObject() {
        return renderObject.toString();
    }

    /** The page calls this on the WebView's JavaBridge thread. */
    @JavascriptInterface
    public void postMessage(final String message) {
        mainHandler.post(() -> listener.handleJsMessage(message));
    }
}
