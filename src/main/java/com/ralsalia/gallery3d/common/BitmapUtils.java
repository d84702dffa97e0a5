package com.ralsalia.gallery3d.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Scaling, cropping and rotating of decoded bitmaps. Where recycle is set, the source is recycled
 * once a new bitmap has replaced it.
 */
public class BitmapUtils {

    /**
     * The centered size x size square of the bitmap scaled so that its short side is size.
     */
    public static Bitmap resizeAndCropCenter(Bitmap bitmap, int size, boolean recycle) {
        return com.ralsalia.drm.BitmapUtils.resizeAndCropCenter(bitmap, size, recycle);
    }

    /**
     * Scales the bitmap down so that its long side is at most maxLength; a smaller bitmap is
     * returned as it is.
     */
    public static Bitmap resizeDownBySideLength(Bitmap bitmap, int maxLength, boolean recycle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale = Math.min((float) maxLength / w, (float) maxLength / h);
        if (scale >= 1.0f) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(w * scale));
        int height = Math.max(1, Math.round(h * scale));
        if (width == w && height == h) {
            return bitmap;
        }
        Bitmap target = Bitmap.createBitmap(width, height, getConfig(bitmap));
        Canvas canvas = new Canvas(target);
        canvas.scale((float) width / w, (float) height / h);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if (recycle) {
            bitmap.recycle();
        }
        return target;
    }

    /**
     * The bitmap turned clockwise by degrees (a multiple of 90); 0 returns it unchanged.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees, boolean recycle) {
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        if (recycle && rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /** The bitmap's config, or ARGB_8888 when it reports none. */
    public static Bitmap.Config getConfig(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        return config == null ? Bitmap.Config.ARGB_8888 : config;
    }
}
