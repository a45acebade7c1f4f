/*
 * Hosts a rich text editor page from the app's assets inside a WebView and drives it through
 * javascript: URLs, while the page reports back through an object exposed as Android. Content
 * calls such as setText or insertHtml escape their argument into a single-quoted JavaScript
 * literal before loading the URL. Text is fetched asynchronously: requestText stores a request
 * code and asks the page, whose reply arrives in the bridge's getText and is passed on with that
 * code. Text selection action modes are wrapped so their menu gains formatting commands, and
 * format flags pushed by the page refresh the button titles.
 */
package com.garnelin.cirrusinsight.ui.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garnelin.cirrusinsight.R;

public class RichTextEditorView extends WebView {

    private static final String TAG = RichTextEditorView.class.getSimpleName();

    public interface RichTextEditorListener {
        void onPageLoaded(RichTextEditorView editor);
        void onInputChanged(String html);
        void onTextReceived(RichTextEditorView editor, String html, int requestCode);
    }

    /**
     * Only the latest value is kept, so a reply is tagged with the code of the most recent
     * requestText call even if an earlier request is still pending.
     */
    private int requestCode;
    private boolean pageLoaded;
    /**
     * Wrapper of the most recently started action mode; the bridge forwards format flags to it.
     */
    private RichTextState activeStateListener;
    private RichTextEditorListener editorListener;

    @SuppressLint("SetJavaScriptEnabled")
    public RichTextEditorView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JavascriptBridge(), "Android");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the first finished load focuses the editor and notifies the listener; later
                // calls are ignored, and pageLoaded never goes back to false.
                if (!pageLoaded) {
                    pageLoaded = true;
                    RichTextEditorView.this.loadUrl("javascript:requestFocus()");
                    if (editorListener != null) {
                        editorListener.onPageLoaded(RichTextEditorView.this);
                    }
                }
            }
        });
        loadUrl("file:///android_asset/editor.html");
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        callback = wrapActionModeCallback(callback);
        // The cast holds because both wrapper classes implement RichTextState.
        activeStateListener = (RichTextState) callback;
        return super.startActionMode(callback);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        callback = wrapActionModeCallback(callback);
        activeStateListener = (RichTextState) callback;
        return super.startActionMode(callback, type);
    }

    private ActionMode.Callback wrapActionModeCallback(ActionMode.Callback callback) {
        // ActionMode.Callback2 exists from API 23, so older versions get the plain wrapper without
        // content-rect forwarding.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? new ActionModeCallbackWrapper(callback)
                : new LegacyActionModeCallback(callback);
    }

    private static String escapeQuotes(String body) {
        // Apostrophes become the HTML entity before escaping, so the page receives &#39; rather
        // than a quote. A null body throws here.
        return toJsStringContent(body.replace("'", "&#39;"));
    }

    private static String toJsStringContent(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                sb.append(c);
            } else {
                sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
            }
        }
        return sb.toString();
    }

    public void appendLineBreak() {
        loadUrl("javascript:appendText('<br>')");
    }

    public void appendHtml(String body) {
        loadUrl("javascript:appendText('" + escapeQuotes(body) + "')");
    }

    public void insertHtml(String body) {
        loadUrl("javascript:insertText('" + escapeQuotes(body) + "')");
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    public void requestText(int requestCode) {
        this.requestCode = requestCode;
        // The page answers through the bridge's getText, not through a return value.
        loadUrl("javascript:getText()");
    }

    public void putText(String tag, String body) {
        // The tag skips the apostrophe-to-entity step, so an apostrophe in it reaches the page as
        // a plain quote character inside the decoded string.
        loadUrl("javascript:putText('" + toJsStringContent(tag) + "', '" + escapeQuotes(body) + "')");
    }

    public void setEditorCallback(RichTextEditorListener editorListener) {
        this.editorListener = editorListener;
    }

    public void setHint(String hint) {
        loadUrl("javascript:setHint('" + escapeQuotes(hint) + "')");
    }

    public void setSignature(String sig) {
        loadUrl("javascript:setSignature('" + escapeQuotes(sig) + "')");
    }

    public void setText(String body) {
        loadUrl("javascript:setText('" + escapeQuotes(body) + "')");
    }

    /**
     * Lets the bridge push the page's current formatting into whichever action mode wrapper is
     * active.
     */
    private interface RichTextState {
        void updateFormatState(boolean bold, boolean italic, boolean underline, boolean unquotable);
    }

    /**
     * Used from API 23. It delegates menu handling to a LegacyActionModeCallback around the same
     * callback and adds onGetContentRect, which goes to the wrapped callback when that is a
     * Callback2 and otherwise to the default.
     */
    @TargetApi(23)
    private class ActionModeCallbackWrapper extends ActionMode.Callback2 implements RichTextState {

        private LegacyActionModeCallback legacyCallback;

        private ActionModeCallbackWrapper(ActionMode.Callback callback) {
            legacyCallback = new LegacyActionModeCallback(callback);
        }

        @Override
        public void updateFormatState(boolean bold, boolean italic, boolean underline, boolean unquotable) {
            legacyCallback.updateFormatState(bold, italic, underline, unquotable);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return legacyCallback.onActionItemClicked(mode, item);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return legacyCallback.onCreateActionMode(mode, menu);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            legacyCallback.onDestroyActionMode(mode);
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            ActionMode.Callback wrappedCallback = legacyCallback.getWrappedCallback();
            if (wrappedCallback == null || !(wrappedCallback instanceof ActionMode.Callback2)) {
                super.onGetContentRect(mode, view, outRect);
            } else {
                ((ActionMode.Callback2) wrappedCallback).onGetContentRect(mode, view, outRect);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return legacyCallback.onPrepareActionMode(mode, menu);
        }
    }

    private class LegacyActionModeCallback implements ActionMode.Callback, RichTextState {

        private ActionMode.Callback wrappedCallback;
        /**
         * Starts true for each new action mode, so only the entry menu shows until the format item
         * is tapped.
         */
        private boolean optionsCollapsed;
        private boolean bold;
        private boolean italic;
        private boolean underline;
        private boolean unquotable;
        private ActionMode actionMode;
        /**
         * Rebuilds the menu on the UI thread after format flags change; it calls
         * onPrepareActionMode directly rather than invalidating the mode.
         */
        private Runnable invalidateRunnable = new Runnable() {
            @Override
            public void run() {
                if (actionMode != null) {
                    onPrepareActionMode(actionMode, actionMode.getMenu());
                }
            }
        };

        private LegacyActionModeCallback(ActionMode.Callback callback) {
            wrappedCallback = callback;
            optionsCollapsed = true;
        }

        @Override
        public void updateFormatState(boolean bold, boolean italic, boolean underline, boolean unquotable) {
            // Bridge calls arrive on a WebView background thread, so the state is only stored here
            // and the menu refresh is posted to the UI thread; unchanged flags post nothing.
            if (this.bold != bold || this.italic != italic || this.underline != underline
                    || this.unquotable != unquotable) {
                this.bold = bold;
                this.italic = italic;
                this.underline = underline;
                this.unquotable = unquotable;
                post(invalidateRunnable);
            }
        }

        public ActionMode.Callback getWrappedCallback() {
            return wrappedCallback;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_bold:
                    loadUrl("javascript:bold()");
                    return true;
                case R.id.menu_format:
                    // Switches to the expanded formatting menu; mode.invalidate() leads back to
                    // onPrepareActionMode, which now rebuilds the menu.
                    optionsCollapsed = false;
                    mode.invalidate();
                    return true;
                case R.id.menu_italic:
                    loadUrl("javascript:italic()");
                    return true;
                case R.id.menu_quote:
                    loadUrl("javascript:quote()");
                    return true;
                case R.id.menu_underline:
                    loadUrl("javascript:underline()");
                    return true;
                case R.id.menu_unquote:
                    loadUrl("javascript:unquote()");
                    return true;
                default:
                    // Items not handled here go to the wrapped callback; with none, the click is
                    // reported as unhandled.
                    return wrappedCallback != null && wrappedCallback.onActionItemClicked(mode, item);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;

            // If the incoming menu already has the format item, it is pinned to the action bar;
            // otherwise the entry menu is inflated into it before the wrapped callback sees the
            // menu.
            MenuItem item = menu.findItem(R.id.menu_format);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                MenuInflater inflater = mode.getMenuInflater();
                if (menu.findItem(R.id.menu_format) == null) {
                    inflater.inflate(R.menu.rich_text_entry, menu);
                }
            }

            // With no wrapped callback the mode is still allowed to start.
            return wrappedCallback == null || wrappedCallback.onCreateActionMode(mode, menu);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Drops a pending refresh so the runnable does not rebuild a destroyed mode's menu.
            removeCallbacks(invalidateRunnable);
            if (wrappedCallback != null) {
                wrappedCallback.onDestroyActionMode(mode);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // While collapsed, the menu is left as created, so the entry items stay.
            if (optionsCollapsed) {
                return true;
            } else {
                // The expanded menu replaces everything, including items from the wrapped
                // callback. Active styles show as titles wrapped in dashes, and unquote is shown
                // only when the page reports the selection as unquotable.
                menu.clear();
                mode.getMenuInflater().inflate(R.menu.rich_text_options, menu);
                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                menu.findItem(R.id.menu_bold).setTitle(bold ? "-B-" : "B");
                menu.findItem(R.id.menu_italic).setTitle(italic ? "-I-" : "I");
                menu.findItem(R.id.menu_underline).setTitle(underline ? "-U-" : "U");
                menu.findItem(R.id.menu_unquote).setVisible(unquotable);
                return true;
            }
        }
    }

    /**
     * The page's scripts call these methods on a WebView background thread, so the listener
     * callbacks also run off the UI thread.
     */
    private class JavascriptBridge {

        @JavascriptInterface
        public void getText(final String body) {
            if (editorListener != null) {
                editorListener.onTextReceived(RichTextEditorView.this, body, requestCode);
            }
        }

        @JavascriptInterface
        public void onInputEvent(final String body) {
            if (editorListener != null) {
                editorListener.onInputChanged(body);
            }
        }

        @JavascriptInterface
        public void setStates(boolean bold, boolean italic, boolean underline, boolean unquotable) {
            if (activeStateListener != null) {
                activeStateListener.updateFormatState(bold, italic, underline, unquotable);
            }
        }

    }

}
