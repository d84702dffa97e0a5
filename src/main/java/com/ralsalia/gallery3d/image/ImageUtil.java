package com.ralsalia.gallery3d.image;

import android.os.Build;

/**
 * Platform version checks of the image code.
 */
public class ImageUtil {
    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
