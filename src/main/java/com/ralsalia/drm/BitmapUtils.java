package com.ralsalia.drm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;

public class BitmapUtils { 
    private static final String TAG = "Drm/BitmapUtils";

    /**
     * Computes a sample size from the larger of width / minSideLength and
     * height / minSideLength.
     *
     * Results up to 8 are rounded down to a power of 2, larger ones are
     * rounded down to a multiple of 8. Returns 1 if no downsampling is needed.
     */
    public static int computeInSampleSize(int width, int height, int minSideLength)
    {
    	// Integer division, so sides smaller than minSideLength count as 0. For example, 4000x3000
    	// with 500 gives max(8, 6) = 8. A minSideLength of 0 throws ArithmeticException.
    	int initialSize = Math.max(width / minSideLength, height / minSideLength);
        if (initialSize <= 1 ) return 1;
        // For example, 6 becomes 4 and 20 becomes 16.
        return initialSize <= 8
                ? BitmapSizing.floorPowerOfTwo(initialSize)
                : (initialSize / 8) * 8;
    }
    
    public static void setMutable(BitmapFactory.Options options) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inMutable = true;
        }
    }

    /**
     * Scales the given bitmap so that its smaller side equals 'size' and returns
     * the centered size x size square. The input is returned unchanged if it
     * already is size x size; otherwise it is recycled when 'recycle' is set.
     */
    @SuppressWarnings("deprecation")
	public static Bitmap resizeAndCropCenter(Bitmap bitmap, int size,
            boolean recycle) {
        if (bitmap == null) {
        	Log.i(TAG, "<resizeAndCropCenter> Input bitmap == null, return null");
        	return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        
        // The same instance comes back here and is not recycled, even when recycle is set.
        if (w == size && h == size) return bitmap;

        // Scaling by the smaller side makes the square fully covered. For example, 400x300 to 150
        // gives 0.5: the image is drawn at 200x150 and shifted left by 25.
        float scale = (float) size / Math.min(w, h);
        
        Bitmap result = Bitmap.createBitmap(size, size, getSafeConfig(bitmap));

        int width = Math.round(scale * bitmap.getWidth());
        int height = Math.round(scale * bitmap.getHeight());

        Canvas canvas = new Canvas(result);

        canvas.translate((size - width) / 2f, (size - height) / 2f);
        canvas.scale(scale, scale);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // Recycle only after drawing, since drawBitmap reads the source pixels.
        if (recycle) bitmap.recycle();
        return result;
    }

    private static Bitmap.Config getSafeConfig(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        // getConfig() can be null for some decoded formats, so fall back to a config createBitmap
        // accepts.
        return (config == null) ? Bitmap.Config.ARGB_8888 : config;
    }
}
