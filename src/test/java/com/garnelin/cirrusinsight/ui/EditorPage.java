package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.garnelin.cirrusinsight.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the page (assets/editor.html) of the compose screen's RichTextEditorView, which has no
 * JavaScript engine under Robolectric: it keeps the javascript: calls the app makes, finishes
 * loading and answers through the page's "Android" bridge. Use with @Config(shadows = EditorPage.class).
 */
@Implements(WebView.class)
public class EditorPage extends ShadowWebView {
    private static final Pattern ESCAPE = Pattern.compile("\\\\u([0-9a-f]{4})");
    private final List<String> calls = new ArrayList<>();
    private WebView view;

    static EditorPage of(View editor) {
        EditorPage page = Shadow.extract(editor);
        page.view = (WebView) editor;
        return page;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            Matcher escaped = ESCAPE.matcher(url.substring(11));
            StringBuffer call = new StringBuffer();
            while (escaped.find()) {
                escaped.appendReplacement(call, Matcher.quoteReplacement(
                        String.valueOf((char) Integer.parseInt(escaped.group(1), 16))));
            }
            calls.add(escaped.appendTail(call).toString());
        }
    }

    /** The page functions called so far, unescaped, e.g. "setText('Hi')". */
    String calls() {
        return String.join("\n", calls);
    }

    /** The compose screen's page, loaded, its first request for the text answered with no text. */
    static EditorPage loaded(Activity activity) throws Exception {
        EditorPage page = of(activity.findViewById(R.id.composeMessage));
        page.load();
        page.bridge("getText", "");
        return page;
    }

    /** The page has loaded (the editor then fills itself and asks for its text). */
    void load() {
        getWebViewClient().onPageFinished(view, "file:///android_asset/editor.html");
    }

    /** The page answers getText() or reports an edit (onInputEvent) with the given body. */
    void bridge(String function, String html) throws Exception {
        Object bridge = getJavascriptInterface("Android");
        Method method = bridge.getClass().getMethod(function, String.class);
        method.setAccessible(true);
        method.invoke(bridge, html);
    }
}
