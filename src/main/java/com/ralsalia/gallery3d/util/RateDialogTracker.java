package com.ralsalia.gallery3d.util;

import com.ralsalia.gallery3d.analytics.Analytics;

/**
 * Reports how the user leaves the rate-us panel.
 */
public class RateDialogTracker {

    /** The panel was closed without rating. */
    public static void recordClose() {
        Analytics.getInstance().logEvent("RateUs_Close");
    }
}
