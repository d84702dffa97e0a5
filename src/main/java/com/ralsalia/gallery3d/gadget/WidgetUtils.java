package com.ralsalia.gallery3d.gadget;

import android.content.Context;

/**
 * Size of the photos that home-screen widgets show, fixed in dp and set once at application start.
 */
public class WidgetUtils {
    private static final int PHOTO_WIDTH_DP = 220;
    private static final int PHOTO_HEIGHT_DP = 170;

    private static int photoWidth;
    private static int photoHeight;

    public static void initialize(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        photoWidth = Math.round(PHOTO_WIDTH_DP * density);
        photoHeight = Math.round(PHOTO_HEIGHT_DP * density);
    }
}
