/*
 * Static helpers that fetch a MediaStore thumbnail, shrink bitmaps, and reduce pixels to grey
 * levels and averages.
 */
package com.bramerel.cleaner.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class BitmapUtils {
    public static int THUMB_SIZE = 32;

    public static int toGray(int pixel) {
        // Weights 0.3, 0.59 and 0.11, then truncates: pure red (255, 0, 0) gives 76.5, so 76.
        return (int) ((((double) Color.red(pixel)) * 0.3d) + (((double) Color.green(pixel)) * 0.59d) + (((double) Color.blue(pixel)) * 0.11d));
    }

    public static int average(int[] array) {
        float total = 0.0f;
        for (int gray : array) {
            total += (float) gray;
        }
        // An empty array gives 0/0 = NaN, which the int cast turns into 0.
        return (int) (total / ((float) array.length));
    }

    public static Bitmap getThumbnail(Context context, long id) {
        return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, 3, null);
    }

    public static Bitmap scaleToThumb(Bitmap bitmap) {
        // No filtering, so each of the 32×32 pixels is a sampled source pixel.
        return Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, false);
    }

    public static Bitmap extractThumb(Bitmap bitmap, int width, int height) {
        return ThumbnailUtils.extractThumbnail(bitmap, width, height);
    }
}
