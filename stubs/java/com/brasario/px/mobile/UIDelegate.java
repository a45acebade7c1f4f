// Stand-in for the engagement SDK core (com.brasario.px.mobile), which no registry serves:
// reports scrolling in the current activity and describes its view tree ("native DOM") for the
// engagement page. Work on views runs on the main thread, in the order it was asked for.
package com.brasario.px.mobile;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIDelegate {

    public interface Callback<T> {
        void onResponse(T result);

        void onError(Exception e);
    }

    private static final long SCROLL_END_DELAY_MS = 300;

    private final StateProvider stateProvider;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ViewTreeObserver scrollObserver;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private Runnable scrollEnd;
    private boolean scrolling;
    private ViewTreeObserver domObserver;
    private ViewTreeObserver.OnGlobalLayoutListener domListener;

    public UIDelegate(StateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    /** Reports true when scrolling starts and false once no scroll came for 300 ms. */
    public void startScrollListener(final Callback<Boolean> callback) {
        mainHandler.post(() -> {
            removeScrollListener();
            Activity activity = stateProvider.getState().getActivity();
            if (activity == null) {
                callback.onError(new IllegalStateException("No resumed activity"));
                return;
            }
            scrollEnd = () -> {
                scrolling = false;
                callback.onResponse(false);
            };
            scrollListener = () -> {
                if (!scrolling) {
                    scrolling = true;
                    callback.onResponse(true);
                }
                mainHandler.removeCallbacks(scrollEnd);
                mainHandler.postDelayed(scrollEnd, SCROLL_END_DELAY_MS);
            };
            scrollObserver = activity.getWindow().getDecorView().getViewTreeObserver();
            scrollObserver.addOnScrollChangedListener(scrollListener);
        });
    }

    public void stopScrollListener() {
        mainHandler.post(this::removeScrollListener);
    }

    /** Sends the view tree now and again after every layout pass until stopped. */
    public void startDomBuilder(final Callback<JSONObject> callback) {
        mainHandler.post(() -> {
            removeDomListener();
            Activity activity = stateProvider.getState().getActivity();
            if (activity == null) {
                callback.onError(new IllegalStateException("No resumed activity"));
                return;
            }
            final View root = activity.getWindow().getDecorView();
            domListener = () -> sendDom(root, callback);
            domObserver = root.getViewTreeObserver();
            domObserver.addOnGlobalLayoutListener(domListener);
            sendDom(root, callback);
        });
    }

    public void stopDomBuilder() {
        mainHandler.post(this::removeDomListener);
    }

    private void removeScrollListener() {
        if (scrollObserver != null && scrollObserver.isAlive()) {
            scrollObserver.removeOnScrollChangedListener(scrollListener);
        }
        if (scrollEnd != null) {
            mainHandler.removeCallbacks(scrollEnd);
        }
        scrollObserver = null;
        scrolling = false;
    }

    private void removeDomListener() {
        if (domObserver != null && domObserver.isAlive()) {
            domObserver.removeOnGlobalLayoutListener(domListener);
        }
        domObserver = null;
    }

    private static void sendDom(View root, Callback<JSONObject> callback) {
        try {
            callback.onResponse(describe(root));
        } catch (JSONException e) {
            callback.onError(e);
        }
    }

    private static JSONObject describe(View view) throws JSONException {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        JSONObject node = new JSONObject()
                .put("class", view.getClass().getName())
                .put("id", view.getId())
                .put("left", location[0])
                .put("top", location[1])
                .put("width", view.getWidth())
                .put("height", view.getHeight())
                .put("visible", view.isShown());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            JSONArray children = new JSONArray();
            for (int i = 0; i < group.getChildCount(); i++) {
                children.put(describe(group.getChildAt(i)));
            }
            node.put("children", children);
        }
        return node;
    }
}
