package com.ralsalia.gallery3d.app;

import android.app.Activity;

/**
 * The guards used before acting on an activity.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * True while the activity exists and is neither finishing nor destroyed.
     */
    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
