// Stand-in for the engagement SDK core (com.brasario.px.mobile.tracker), which no registry
// serves: a copy of one touch event with the view it hit in a window's view tree.
package com.brasario.px.mobile.tracker;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class TouchSnapshot {

    private final MotionEvent motionEvent;
    private final View targetView;

    public TouchSnapshot(View root, MotionEvent event) {
        motionEvent = MotionEvent.obtain(event);
        targetView = findTarget(root, (int) event.getRawX(), (int) event.getRawY());
    }

    public MotionEvent getMotionEvent() {
        return motionEvent;
    }

    /** The deepest visible view under the touch, topmost child first; null when none. */
    public View getTargetView() {
        return targetView;
    }

    private static View findTarget(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (x < location[0] || y < location[1]
                || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View hit = findTarget(group.getChildAt(i), x, y);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return view;
    }
}
