// Stand-in for the engagement SDK core (com.brasario.px.mobile), which no registry serves:
// the web view an engagement page is shown in. It hands the page's touches to the callback,
// which decides whether they stay in the engagement, and reports the loaded page, the back key
// and load errors.
package com.brasario.px.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewPresenter {

    public interface PresenterCallback {

        enum PresenterMode {
            ENGAGEMENT
        }

        /** The page finished loading without error. */
        void onReady();

        /** x and y are in the coordinates of the window the web view is attached to. */
        boolean shouldIntercept(int action, float x, float y);

        void onDismiss();

        void onReceivedError();
    }

    public static class WebViewPresenterBuilder {
        public WebViewPresenter build(Activity activity, String jsName, Logger logger,
                                      PresenterCallback.PresenterMode mode) {
            return new WebViewPresenter(activity, jsName, logger);
        }
    }

    private final String jsName;
    private final Logger logger;
    private PresenterCallback callback;
    private WebView webView;
    private JsBridge jsBridge;
    private String url;
    private boolean failed;

    private WebViewPresenter(Activity activity, String jsName, Logger logger) {
        this.jsName = jsName;
        this.logger = logger;
        if (activity != null) {
            webView = createWebView(activity);
        }
    }

    public void setCallback(PresenterCallback callback) {
        this.callback = callback;
    }

    /** Creates the web view when no activity was known at build time. */
    public void setActivity(Activity activity) {
        if (webView == null && activity != null) {
            webView = createWebView(activity);
        }
    }

    public void setJsBridge(JsBridge jsBridge) {
        this.jsBridge = jsBridge;
        if (webView != null) {
            webView.addJavascriptInterface(jsBridge, jsName);
        }
    }

    public void loadUrl(String url) {
        this.url = url;
        failed = false;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public void evaluateJavascript(String script) {
        if (webView != null) {
            webView.evaluateJavascript(script, null);
        }
    }

    public View getContainerView() {
        return webView;
    }

    public Rect getVisibleRect() {
        Rect rect = new Rect();
        if (webView != null) {
            webView.getGlobalVisibleRect(rect);
        }
        return rect;
    }

    public void attachTo(ViewGroup parent) {
        if (webView != null) {
            parent.addView(webView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.requestFocus();
        }
    }

    public void detach() {
        if (webView != null && webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }

    public void destroy() {
        if (webView != null) {
            detach();
            webView.destroy();
            webView = null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView(Context context) {
        WebView view = new EngagementWebView(context);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setAllowFileAccess(true);
        view.getSettings().setDomStorageEnabled(true);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame() && callback != null) {
                    failed = true;
                    logger.debug("WebViewPresenter - page failed: %s", error.getDescription());
                    callback.onReceivedError();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!failed && callback != null) {
                    callback.onReady();
                }
            }
        });
        if (jsBridge != null) {
            view.addJavascriptInterface(jsBridge, jsName);
        }
        if (url != null) {
            view.loadUrl(url);
        }
        return view;
    }

    private final class EngagementWebView extends WebView {

        EngagementWebView(Context context) {
            super(context);
        }

        /** A touch the callback does not take goes on to the views below the engagement. */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            Rect visible = getVisibleRect();
            if (callback != null && !callback.shouldIntercept(event.getActionMasked(),
                    event.getX() + visible.left, event.getY() + visible.top)) {
                return false;
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && callback != null) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    callback.onDismiss();
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }
}
