/*
 * Names the account platforms as lowercase string constants and returns, for each feature, the
 * platforms it supports; isValid checks a platform string against one of these arrays.
 */
package com.garnelin.cirrusinsight.app;

import java.util.ArrayList;
import java.util.List;

public class Platform {

    public static String[] getAssistantToPlatforms() {
        // Each getter builds a new array per call, so a caller that changes it does not affect
        // other callers.
        return new String[] { GOOGLE, OFFICE };
    }

    public static String[] getCalendarSyncPlatforms(boolean isGoogleEnabled,
            boolean isOfficeEnabled, boolean isExchangeEnabled) {
        // The order is fixed as google, office, exchange. With all flags false the result is an
        // empty array, not null.
        List<String> platforms = new ArrayList<>(3);

        if (isGoogleEnabled) {
            platforms.add(GOOGLE);
        }

        if (isOfficeEnabled) {
            platforms.add(OFFICE);
        }

        if (isExchangeEnabled) {
            platforms.add(EXCHANGE);
        }

        return platforms.toArray(new String[platforms.size()]);
    }

    public static String[] getEmailSyncPlatforms() {
        return new String[] { GOOGLE, OFFICE };
    }

    public static String[] getFlightPlansPlatforms() {
        return new String[] { GOOGLE };
    }

    public static String[] getReplyTrackingPlatforms() {
        return new String[] { GOOGLE };
    }

    public static boolean isValid(String platform, String[] validPlatforms) {
        boolean isValid = false;

        // Matching ignores case, and a null platform or list gives false. For example, "Google"
        // against getEmailSyncPlatforms() is true, while "exchange" is false.
        if (platform != null && validPlatforms != null) {
            for (String p : validPlatforms) {
                if (platform.equalsIgnoreCase(p)) {
                    isValid = true;
                    break;
                }
            }
        }

        return isValid;
    }

    public static final String GOOGLE = "google";
    public static final String YAHOO = "yahoo";
    public static final String OTHER = "other";
    public static final String OFFICE = "office";
    public static final String EXCHANGE = "exchange";
}
