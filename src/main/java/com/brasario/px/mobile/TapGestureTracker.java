/*
 * Turns touch snapshots into tap notifications by passing each snapshot's motion event to a
 * platform GestureDetector and reporting single taps and long presses on the snapshot's target
 * view as TAP events. The snapshot and the pressed view are held only through weak references, and
 * the snapshot reference lives only while handleTouch runs.
 */
package com.brasario.px.mobile;

import android.content.Context;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import com.brasario.px.mobile.tracker.TouchSnapshot;
import com.brasario.px.mobile.tracker.TouchTarget;

class TapGestureTracker implements TouchTarget, GestureDetector.OnGestureListener {

    private final GestureDetector gestureDetector;

    private final TapListener tapListener;

    private WeakReference<TouchSnapshot> targetRef;

    private WeakReference<View> pressedViewRef;

    TapGestureTracker(GestureDetectorFactory gestureDetectorFactory, TapListener tapListener) {
        gestureDetector = gestureDetectorFactory.createDetector(this);
        this.tapListener = tapListener;
    }

    @Override
    public String getName() {
        return TapGestureTracker.class.getSimpleName();
    }

    @Override
    public void handleTouch(TouchSnapshot snapshot) {
        // Both references are set before the event is passed on, because the detector calls
        // onSingleTapUp synchronously from onTouchEvent and needs them there.
        targetRef = new WeakReference<>(snapshot);
        pressedViewRef = new WeakReference<>(snapshot.getTargetView());
        // With no listener, events are not passed to the detector at all, so no gestures are
        // detected.
        if (tapListener != null)
            gestureDetector.onTouchEvent(snapshot.getMotionEvent());
        // Clearing the snapshot means a tap callback outside handleTouch finds nothing; the
        // pressed view reference stays until the next touch.
        targetRef = null;
    }

    @Override
    public boolean onKey(KeyEvent event) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The snapshot is null here unless the call comes from inside handleTouch, which is the
        // case for single taps.
        TouchSnapshot touchSnapshot = targetRef != null ? targetRef.get() : null;
        if (touchSnapshot != null && tapListener != null) {
            View targetView = touchSnapshot.getTargetView();
            if (targetView != null) {
                tapListener.onTap(Event.Type.TAP, targetView, e.getPointerCount());
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Delivered later by the detector, after handleTouch has cleared targetRef.
        View targetView = pressedViewRef != null ? pressedViewRef.get() : null;
        if (tapListener != null) {
            if (targetView != null) {
                // Long presses are reported as TAP, with the pointer count of the event the
                // detector passes in.
                tapListener.onTap(Event.Type.TAP, targetView, e.getPointerCount());
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onMenuItemSelected(int featureId, MenuItem item) {

    }

    /**
     * Wraps detector creation so the tracker receives its GestureDetector from outside, bound to
     * the stored Context.
     */
    static class GestureDetectorFactory {
        private Context context;

        GestureDetectorFactory(Context context) {
            this.context = context;
        }

        public GestureDetector createDetector(GestureDetector.OnGestureListener listener) {
            return new GestureDetector(context, listener);
        }
    }

    interface TapListener {
        void onTap(Event.Type type, View target, int pointerCount);
    }
}
