// Stand-in for the engagement SDK core (com.brasario.px.mobile), which no registry serves:
// tracks the resumed activity (register it with Application.registerActivityLifecycleCallbacks)
// and whether an engagement is on screen.
package com.brasario.px.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class StateProvider implements Application.ActivityLifecycleCallbacks {

    private final State state = new State();

    public State getState() {
        return state;
    }

    public void setEngagementDisplaying(boolean displaying) {
        state.engagementDisplaying = displaying;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        state.activity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (state.getActivity() == activity) {
            state.activity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public static class State {
        private volatile WeakReference<Activity> activity;
        private volatile boolean engagementDisplaying;

        public Activity getActivity() {
            WeakReference<Activity> ref = activity;
            return ref == null ? null : ref.get();
        }

        /** Live editing of engagements runs through the analytics backend, which is not rebuilt. */
        public boolean isEditing() {
            return false;
        }

        public boolean isEngagementDisplaying() {
            return engagementDisplaying;
        }
    }
}
