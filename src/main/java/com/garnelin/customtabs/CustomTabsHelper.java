package com.garnelin.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;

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
        List<String> packages = new ArrayList<>();
        Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(serviceIntent, 0)) {
            packages.add(info.serviceInfo.packageName);
        }
        return CustomTabsClient.getPackageName(context, packages);
    }
}
