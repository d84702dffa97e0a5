package com.dranoto.slowmo.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.dranoto.slowmo.imagecache.BitmapMatrix;

/**
 * Brings a rendered frame to its output size.
 */
public abstract class SizeScaler {

    public abstract Bitmap scale(Bitmap frame);

    /**
     * A fixed output size; the frame fills it and the overflow is cropped.
     */
    public static class FixedSize extends SizeScaler {
        private final int width;
        private final int height;

        public FixedSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public Bitmap scale(Bitmap frame) {
            Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.drawBitmap(frame, BitmapMatrix.create(true, 0, width, height, frame.getWidth(), frame.getHeight()),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            return out;
        }
    }
}
