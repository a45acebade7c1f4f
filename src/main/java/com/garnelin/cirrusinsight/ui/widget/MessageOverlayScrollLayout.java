/*
 * Lets a drag that starts over this layout's children scroll a WebView instead. A gesture detector
 * sees every event. Once it reports a scroll, the original down and then each later move are sent
 * to the WebView, and the children get only cancel events for the rest of the gesture. A new down
 * resets this. setTouchTarget must be called before the first touch, because it creates the
 * detector that dispatchTouchEvent uses.
 */
package com.garnelin.cirrusinsight.ui.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;

public class MessageOverlayScrollLayout extends RelativeLayout {
    private static final String TAG = MessageOverlayScrollLayout.class.getSimpleName();
    private ViewGroup touchTarget;
    private GestureDetectorCompat gestureDetector;
    private boolean scrollStarted;

    public MessageOverlayScrollLayout(Context context) {
        this(context, null);
    }

    public MessageOverlayScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageOverlayScrollLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);

        if (scrollStarted) {
            // While scrolling is forwarded to the touch target, children get a cancel event
            long now = SystemClock.uptimeMillis();
            // A fresh cancel event at 0,0 is built for each forwarded event and recycled once the
            // children have seen it.
            MotionEvent nothing = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            nothing.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            boolean handled = super.dispatchTouchEvent(nothing);
            nothing.recycle();
            return handled;

        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    public void setTouchTarget(WebView view) {
        this.touchTarget = view;
        gestureDetector = new GestureDetectorCompat(getContext(), new ScrollGestureListener());
    }

    private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            scrollStarted = false;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Sends only the event that ends the fling to the target.
            touchTarget.dispatchTouchEvent(e2);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!scrollStarted) {
                // Down must be pushed back through
                touchTarget.dispatchTouchEvent(e1);
            } else {
                touchTarget.dispatchTouchEvent(e2);
            }

            scrollStarted = true;
            return true;
        }
    }
}
