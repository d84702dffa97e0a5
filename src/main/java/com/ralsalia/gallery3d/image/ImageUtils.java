package com.ralsalia.gallery3d.image;

import android.os.Build;

/**
 * Since Honeycomb bitmap pixels live on the Java heap and are freed with their bitmap, so a plain
 * BitmapDrawable will do; before it, shown bitmaps are recycled by RecyclableDrawable.
 */
public class ImageUtils {
    public static boolean useBitmapDrawable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
