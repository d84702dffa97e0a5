package com.zalvilor.android.blur;

import android.graphics.Bitmap;

/**
 * Oil Blur Effect
 */
public class OilBlur {

    /**
     * Runs synchronously. Returns null for null, empty or recycled input, or on out of memory. The
     * input bitmap's pixels are read but not written.
     */
    public static Bitmap applyOilEffect(Bitmap bitmap, int radius) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 || bitmap.isRecycled()) {
            return null;
        }
        Bitmap result = null;

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int size = width * height;
            int[] buf = new int[size];

            bitmap.getPixels(buf, 0, width, 0, 0, width, height);

            oil(buf, width, height, radius);

            // The copy is converted to ARGB_8888 and made mutable so that setPixels may write the
            // filtered pixels over it.
            result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (result == null) {
                return result;
            }

            result.setPixels(buf, 0, width, 0, 0, width, height);
        } catch (OutOfMemoryError e) {
            System.gc();
        }  catch (Exception e) {
            // ignore
        }
        return result;
    }

    private static native void oil(int[] pixels, int w, int h, int radius);
}
