/*
 * Keeps RecyclerViews scrolling together. The view the user drags forwards every scroll delta to
 * the views added with addSynchronizedView, and when it goes idle it lines up the idle ones by
 * their first fully visible item. Links are one-way: each view forwards only to its own list. At
 * touch-down, a touch listener attaches this view's scroll listener if every linked view is idle;
 * otherwise it stops the moving ones and attaches later through a one-shot completion listener.
 * When a DiscreteLinearLayoutManager is set, flings become smooth scrolls to a computed position.
 */
package com.garnelin.assistantto.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** A {@link androidx.recyclerview.widget.RecyclerView} that supports synchronization with other
 * views, making them scroll in tandem.
 */
public class SynchronizedRecyclerView extends RecyclerView {
    private static final String TAG = SynchronizedRecyclerView.class.getSimpleName();

    private boolean debugEnabled = false;

    /**
     * Views this one forwards deltas to and realigns. Two views that should follow each other must
     * each be added to the other's list, and duplicates are not checked.
     */
    private List<SynchronizedRecyclerView> synchronizedViews = new ArrayList<>();
    /**
     * Listeners run once, when this view's scroll listener sees the view go idle, and then the
     * list is cleared.
     */
    private List<ScrollCompleteListener> scrollCompleteListeners = new ArrayList<>();
    private ScrollListener scrollListener = new ScrollListener();
    private TouchListener touchListener = new TouchListener();

    /**
     * The one instance this view registers on linked views that are still moving at touch-down.
     * Reusing it lets the contains check in addScrollCompleteListener drop repeats.
     */
    private ScrollCompleteListener scrollCompleteListener = new ScrollCompleteListener();

    /**
     * Every constructor registers the touch listener. The scroll listener is attached only at
     * touch-down or on scroll completion.
     */
    public SynchronizedRecyclerView(Context context) {
        super(context);
        addOnItemTouchListener(touchListener);
    }

    public SynchronizedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnItemTouchListener(touchListener);
    }

    public SynchronizedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnItemTouchListener(touchListener);
    }

    public ScrollListener getScrollListener() {
        return scrollListener;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        LayoutManager mgr = getLayoutManager();
        // The fling becomes a smooth scroll to the position the manager computes, and returning
        // true reports it as handled. With no children that position is 0, the top.
        if (mgr instanceof com.garnelin.assistantto.ui.widget.DiscreteLinearLayoutManager) {
            int pos = ((com.garnelin.assistantto.ui.widget.DiscreteLinearLayoutManager) mgr).computeFlingPosition(velocityX, velocityY);
            super.smoothScrollToPosition(pos);
            return true;
        }
        return super.fling(velocityX, velocityY);
    }

    /**
     * Adds a view this recycler view should scroll in tandem with.
     *  @param view A different recycler view to synchronize with.
     */
    public void addSynchronizedView(SynchronizedRecyclerView view) {
        synchronizedViews.add(view);
    }

    /**
     * Adds a listener that will be notified when scrolling has completed.
     * @param listener The listener to add.
     */
    public void addScrollCompleteListener(ScrollCompleteListener listener) {
        // contains relies on equals, which ScrollCompleteListener does not override, so only the
        // same instance counts as a duplicate.
        if (!scrollCompleteListeners.contains(listener)) {
            scrollCompleteListeners.add(listener);
        } else {
            log(getTag() + ": already contains ScrollCompleteListener");
        }
    }

    private void log(String message) {
        if (debugEnabled) {
            Log.d(TAG, message);
        }
    }

    private void onTouchDown(RecyclerView view) {
        log(view.getTag() + ": onTouchDown, scroll state = " + view.getScrollState());
        // A linked view that is still moving is stopped and told to notify this view when it
        // completes. An idle linked view has its own scroll listener removed, so the deltas this
        // view forwards to it are not passed on again.
        boolean isAllIdle = true;
        for (SynchronizedRecyclerView r : synchronizedViews) {
            if (r.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                log(r.getTag() + ": scroll state = " +
                        r.getScrollState() + ", addScrollCompleteListener");
                isAllIdle = false;
                r.addScrollCompleteListener(scrollCompleteListener);
                r.stopScroll();
            } else {
                log(r.getTag() + ": removeOnScrollListener");
                r.removeOnScrollListener(r.getScrollListener());
            }
        }
        // Forwarding starts at once only if no linked view was moving. If one was still flinging,
        // attaching waits for onScrollComplete.
        if (isAllIdle && view instanceof SynchronizedRecyclerView) {
            log(view.getTag() + ": onTouchDown - add onScrollListener");
            ((SynchronizedRecyclerView)view).addOnScrollListener(((SynchronizedRecyclerView)view).getScrollListener());
        }
    }

    private boolean isAllIdle(SynchronizedRecyclerView view) {
        for (SynchronizedRecyclerView r : synchronizedViews) {
            if (r.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                return false;
            }
        }
        return true;
    }

    private void realign(RecyclerView view) {
        final RecyclerView.LayoutManager fromMgr = view.getLayoutManager();
        final RecyclerView.LayoutManager toMgr = getLayoutManager();

        if (fromMgr instanceof LinearLayoutManager && toMgr instanceof LinearLayoutManager) {
            LinearLayoutManager fromLinearMgr = (LinearLayoutManager) fromMgr;
            LinearLayoutManager toLinearMgr = (LinearLayoutManager) toMgr;

            int fromPos = fromLinearMgr.findFirstCompletelyVisibleItemPosition();
            View fromView = fromLinearMgr.findViewByPosition(fromPos);

            int toPos = toLinearMgr.findFirstCompletelyVisibleItemPosition();
            View toView = toLinearMgr.findViewByPosition(toPos);

            // Either list may have no fully visible item, and a position with no attached view
            // gives null, so nothing is moved.
            if (fromView == null || toView == null) {
                return;
            }

            // The offset is how far the given view's first fully visible item sits from this
            // view's. For example, tops of 20 and 5 give dY 15, so view.scrollBy(0, 15) runs. Only
            // matching orientations produce an offset, and dPos feeds only the logs.
            int dPos = toPos - fromPos;
            int dX = 0;
            int dY = 0;
            if (fromLinearMgr.getOrientation() == VERTICAL && toLinearMgr.getOrientation() == VERTICAL) {
                dY = fromView.getTop() - toView.getTop();
            } else if (fromLinearMgr.getOrientation() == HORIZONTAL && toLinearMgr.getOrientation() == HORIZONTAL) {
                int fromX = fromView.getLeft();
                int toX = toView.getLeft();
                dX = fromX - toX;

                if (dX != 0) {
                    if (dPos != 0) {
                        log("realign: from = " + view.getTag() + ", pos = " + fromPos);
                        log("realign: to = " + getTag() + ", pos = " + toPos);
                        log("realign: deltaPos = " + dPos);
                    }
                    log("realign: dx = " + dX + ", toX = " + toX +
                            ", fromX = " + fromX + ", width = " + toView.getWidth());
                }
            }

            if (dX != 0 || dY != 0) {
                view.scrollBy(dX, dY);
            }
        }
    }

    private class TouchListener extends RecyclerView.SimpleOnItemTouchListener {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent ev) {
            // Only touches that arrive while this view is idle act here. Returning false never
            // intercepts, so the touch still reaches normal scrolling.
            if (view.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        onTouchDown(view);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    // An up or cancel while the view is still idle means no scroll started, so the
                    // listener attached at touch-down is removed again.
                    case MotionEvent.ACTION_UP: {
                        if (view instanceof SynchronizedRecyclerView) {
                            log(view.getTag() + ": cancel - remove onScrollListener");
                            ((SynchronizedRecyclerView)view).removeOnScrollListener(((SynchronizedRecyclerView)view).getScrollListener());
                        }
                        break;
                    }
                }
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent ev) {
            int action = ev.getAction();
            log(view.getTag() + ": onTouchEvent: action = " + action);
        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            super.onScrollStateChanged(view, newState);
            log(view.getTag() + ": onScrollStateChanged = "
                    + view.getScrollState() + ", newState = " + newState);
            // The listener removes itself on idle, so forwarding resumes only after another
            // touch-down or completion attaches it.
            if (newState == SCROLL_STATE_IDLE) {
                log(view.getTag() + ": removeOnScrollListener");
                view.removeOnScrollListener(this);
                // synchronizedViews and scrollCompleteListeners here are the outer view's, the
                // view that owns this listener.
                for (SynchronizedRecyclerView r : synchronizedViews) {
                    if (r.getScrollState() == SCROLL_STATE_IDLE) {
                        realign(r);
                    }
                }
                if (view instanceof SynchronizedRecyclerView) {
                    final int cnt = scrollCompleteListeners.size();
                    for (int i = 0; i < cnt; i++) {
                        scrollCompleteListeners.get(i).onScrollComplete(
                                (SynchronizedRecyclerView) view);
                    }
                    // Clearing after one pass makes each registration one-shot, and onTouchDown
                    // must add it again next time.
                    scrollCompleteListeners.clear();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView view, int dX, int dY) {
            super.onScrolled(view, dX, dY);
            // Each delta this view moves is replayed on every linked view; dY 12 here scrolls each
            // linked view by 12 pixels.
            for (SynchronizedRecyclerView r : synchronizedViews) {
                r.scrollBy(dX, dY);
            }
        }
    }

    /**
     * Listener notified when other RecyclerViews have completed scrolling.
     */
    private class ScrollCompleteListener {

        /**
         * Called when scrolling has completed for the given view.
         * @param view The view that has completed scrolling.
         */
        public void onScrollComplete(SynchronizedRecyclerView view) {
            log(view.getTag() + ": onScrollComplete, state = " + view.getScrollState());
            // The listener attaches only once all of this view's linked views have stopped, not
            // just the one reporting.
            if (isAllIdle(view)) {
                log(getTag() + ": onScrollComplete - add onScrollListener, state = " + getScrollState());
                addOnScrollListener(scrollListener);
            }
        }
    }
}
