package com.garnelin.cirrusinsight.app;

import androidx.multidex.MultiDexApplication;

import unnamed.AppStartup;
import unnamed.CrashReporter;
import unnamed.CustomFonts;

/**
 * Application entry point, we initialize global state, etc.
 */

public class Application extends MultiDexApplication {

    /**
     * Null until onCreate runs; set before the startup calls below, so getInstance() already
     * returns this application while they run.
     */
    private static Application instance;

    /**
     * Marks the application's activities as no longer visible.
     */
    public static void activityPaused() {
        // A single flag, not a counter: whichever of paused or resumed is called last wins.
        activityVisible = false;
    }

    /**
     * Marks an activity of the application as visible.
     */
    public static void activityResumed() {
        activityVisible = true;
    }

    public static Application getInstance() {
        return instance;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Static state tracking whether or not the application is presenting an
     * Activity.
     */
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        CrashReporter.configureCrashReporting(this);
        CustomFonts.applyCustomFonts(this);
        AppStartup.initialize(this);
    }
}
