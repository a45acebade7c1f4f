package com.garnelin.customtabs;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Finds a browser that can show Custom Tabs.
 */
public class CustomTabsHelper {

    /**
     * Gets the package of the default browser if it supports Custom Tabs, else of another
     * installed browser that does.
     *
     * @return The package name, or null when no installed browser supports Custom Tabs.
     */
    public static String getCustomTabsPackage(Context context) {
        return CustomTabsClient.getPackageName(context, null);
    }
}
