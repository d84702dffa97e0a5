package com.ralsalia.gallery3d.util;

import android.content.res.Resources;

import com.ralsalia.gallery3d.app.GalleryAppImpl;

/**
 * Resource look-ups through the application context, for callers that have no Context.
 */
public class ResUtil {

    private static Resources getResources() {
        return GalleryAppImpl.getInstance().getContext().getResources();
    }

    public static String getString(int resId) {
        return getResources().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public static int getColor(int resId) {
        return getResources().getColor(resId, null);
    }

    public static float getDimension(int resId) {
        return getResources().getDimension(resId);
    }

    /**
     * Rounded to the nearest pixel, e.g. 16 dp at density 3 gives 48 px.
     */
    public static int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
