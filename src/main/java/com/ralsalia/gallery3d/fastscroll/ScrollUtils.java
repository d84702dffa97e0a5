package com.ralsalia.gallery3d.fastscroll;

import android.util.DisplayMetrics;

/**
 * Scrolling speeds for the fast scroller.
 */
public final class ScrollUtils {
    /**
     * An animated thumb move covers one inch in this many milliseconds.
     */
    private static final float MILLIS_PER_INCH = 25f;

    private ScrollUtils() {
    }

    public static float getMillisPerPixel(DisplayMetrics metrics) {
        return MILLIS_PER_INCH / metrics.densityDpi;
    }
}
