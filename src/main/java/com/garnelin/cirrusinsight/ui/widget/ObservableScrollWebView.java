/*
 * Reports the WebView's new scroll position to one optional listener after the WebView's own
 * handling of each change. Only the new x and y are passed on, and the old position is dropped.
 */
package com.garnelin.cirrusinsight.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableScrollWebView extends WebView {
    private OnScrollListener scrollListener;

    /**
     * Receives the horizontal and vertical scroll offsets in pixels.
     */
    public interface OnScrollListener {
        public void onScrolled(int scrollX, int scrollY);
    }

    public ObservableScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollWebView(Context context) {
        super(context);
    }

    public OnScrollListener getOnScrollListener() {
        return scrollListener;
    }

    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            scrollListener.onScrolled(l, t);
        }
    }
}
