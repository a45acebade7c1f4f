/*
 * Carries out the child side of nested scrolling for one view. It finds an ancestor that accepts
 * the scroll, keeps it per input type (0 touch, 1 non-touch) and forwards pre-scroll, scroll,
 * fling and stop events to it through ViewParentCompat. A scroll starts with startNestedScroll,
 * dispatches pre-scroll and scroll events, and ends with stopNestedScroll, which clears the kept
 * parent. Every dispatch returns false without calling anyone when nested scrolling is disabled or
 * no parent is kept for the type.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewParentCompat;

public class NestedScrollingChildHelper {
    private boolean nestedScrollingEnabled;
    private ViewParent nonTouchParent;
    private ViewParent touchParent;
    private int[] tempNestedScrollConsumed;
    private final View view;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    /**
     * Returns true only when enabled, a parent is kept and at least one delta is nonzero. The
     * view's window location is read before and after the parent reacts, so offsetInWindow reports
     * how far the view moved. For example, y going from 100 to 80 gives -20. With all deltas zero,
     * offsetInWindow is cleared to 0,0. outOffsetInWindow is the consumed array handed to the
     * parent; when null, the zeroed scratch array is used instead.
     */
    private boolean dispatchNestedScrollInternal(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type, int[] outOffsetInWindow) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(type);
            if (parent == null) {
                return false;
            }
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    this.view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }
                if (outOffsetInWindow == null) {
                    outOffsetInWindow = getTempNestedScrollConsumed();
                    outOffsetInWindow[0] = 0;
                    outOffsetInWindow[1] = 0;
                }
                ViewParentCompat.onNestedScroll(parent, this.view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, outOffsetInWindow);
                if (offsetInWindow != null) {
                    this.view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] = offsetInWindow[0] - startX;
                    offsetInWindow[1] = offsetInWindow[1] - startY;
                }
                return true;
            } else if (offsetInWindow == null) {
                return false;
            } else {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
                return false;
            }
        }
        return false;
    }

    /**
     * Any type other than 0 or 1 maps to no parent, so dispatches for it return false.
     */
    private ViewParent getParentForType(int type) {
        switch (type) {
            case 0:
                return this.touchParent;
            case 1:
                return this.nonTouchParent;
            default:
                return null;
        }
    }

    /**
     * Scratch array created on first use and reused by every call that receives no consumed array,
     * so its contents hold only until the next dispatch.
     */
    private int[] getTempNestedScrollConsumed() {
        if (this.tempNestedScrollConsumed == null) {
            this.tempNestedScrollConsumed = new int[2];
        }
        return this.tempNestedScrollConsumed;
    }

    /**
     * Types other than 0 or 1 are ignored.
     */
    private void setParentForType(int type, ViewParent p) {
        switch (type) {
            case 0:
                this.touchParent = p;
                return;
            case 1:
                this.nonTouchParent = p;
                return;
            default:
                return;
        }
    }

    /**
     * Flings always go to the touch parent.
     */
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(0);
            if (parent != null) {
                return ViewParentCompat.onNestedFling(parent, this.view, velocityX, velocityY, consumed);
            }
        }
        return false;
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(0);
            if (parent != null) {
                return ViewParentCompat.onNestedPreFling(parent, this.view, velocityX, velocityY);
            }
        }
        return false;
    }

    /**
     * Touch-type shortcut.
     */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return dispatchNestedPreScrollForType(dx, dy, consumed, offsetInWindow, 0);
    }

    /**
     * The consumed array is zeroed before the parent sees it, and the return value tells whether
     * the parent took any distance. If dy is 30 and the parent takes 10, consumed[1] becomes 10
     * and the call returns true. Zero deltas clear offsetInWindow and return false without
     * contacting the parent.
     */
    public boolean dispatchNestedPreScrollForType(int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(type);
            if (parent == null) {
                return false;
            }
            if (dx == 0 && dy == 0) {
                if (offsetInWindow == null) {
                    return false;
                }
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
                return false;
            }
            int startX = 0;
            int startY = 0;
            if (offsetInWindow != null) {
                this.view.getLocationInWindow(offsetInWindow);
                startX = offsetInWindow[0];
                startY = offsetInWindow[1];
            }
            if (consumed == null) {
                consumed = getTempNestedScrollConsumed();
            }
            consumed[0] = 0;
            consumed[1] = 0;
            ViewParentCompat.onNestedPreScroll(parent, this.view, dx, dy, consumed, type);
            if (offsetInWindow != null) {
                this.view.getLocationInWindow(offsetInWindow);
                offsetInWindow[0] = offsetInWindow[0] - startX;
                offsetInWindow[1] = offsetInWindow[1] - startY;
            }
            if (consumed[0] == 0 && consumed[1] == 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Same dispatch with a caller-supplied consumed array, dropping the boolean.
     */
    public void dispatchNestedScrollDiscardResult(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type, int[] consumed) {
        dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type, consumed);
    }

    /**
     * Touch type, with the scratch array as the consumed array.
     */
    public boolean dispatchNestedScrollInWindow(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, 0, null);
    }

    public boolean dispatchNestedScrollInWindowForType(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type) {
        return dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type, null);
    }

    public boolean hasNestedScrollingParent() {
        return hasNestedScrollingParentForType(0);
    }

    public boolean hasNestedScrollingParentForType(int type) {
        return getParentForType(type) != null;
    }

    public boolean isNestedScrollingEnabled() {
        return this.nestedScrollingEnabled;
    }

    /**
     * If scrolling was enabled, any nested scroll in progress is stopped through ViewCompat before
     * the flag changes, even when the new value is also true.
     */
    public void setNestedScrollingEnabled(boolean enabled) {
        if (this.nestedScrollingEnabled) {
            ViewCompat.stopNestedScroll(this.view);
        }
        this.nestedScrollingEnabled = enabled;
    }

    public boolean startNestedScroll(int axes) {
        return startNestedScrollForType(axes, 0);
    }

    /**
     * Returns true at once when a parent is already kept for the type. Otherwise it walks up the
     * ancestors, passing as child the direct child of each ancestor on the path to this view. The
     * first ancestor that accepts is stored, then told through onNestedScrollAccepted. Non-View
     * ancestors leave child unchanged.
     */
    public boolean startNestedScrollForType(int axes, int type) {
        if (hasNestedScrollingParentForType(type)) {
            return true;
        }
        if (isNestedScrollingEnabled()) {
            ViewParent parent = this.view.getParent();
            View child = this.view;
            while (parent != null) {
                if (ViewParentCompat.onStartNestedScroll(parent, child, this.view, axes, type)) {
                    setParentForType(type, parent);
                    ViewParentCompat.onNestedScrollAccepted(parent, child, this.view, axes, type);
                    return true;
                }
                if (parent instanceof View) {
                    child = (View) parent;
                }
                parent = parent.getParent();
            }
        }
        return false;
    }

    public void stopNestedScroll() {
        stopNestedScrollForType(0);
    }

    /**
     * No-op when no parent is kept; otherwise the parent is notified before being cleared.
     */
    public void stopNestedScrollForType(int type) {
        ViewParent parent = getParentForType(type);
        if (parent != null) {
            ViewParentCompat.onStopNestedScroll(parent, this.view, type);
            setParentForType(type, null);
        }
    }
}
