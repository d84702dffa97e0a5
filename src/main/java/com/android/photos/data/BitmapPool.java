package com.android.photos.data;

import android.graphics.Bitmap;

import java.util.ArrayDeque;

/**
 * Takes back bitmaps that are no longer shown. It keeps the newest mutable ones, up to a byte
 * budget, and recycles the rest.
 */
public class BitmapPool {
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private static final BitmapPool INSTANCE = new BitmapPool();

    private final ArrayDeque<Bitmap> pool = new ArrayDeque<Bitmap>();
    private int bytes = 0;

    public static BitmapPool getInstance() {
        return INSTANCE;
    }

    public synchronized void put(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || pool.contains(bitmap)) {
            return;
        }
        if (!bitmap.isMutable() || bitmap.getByteCount() > MAX_BYTES) {
            bitmap.recycle();
            return;
        }
        pool.addFirst(bitmap);
        bytes += bitmap.getByteCount();
        while (bytes > MAX_BYTES) {
            Bitmap oldest = pool.removeLast();
            bytes -= oldest.getByteCount();
            oldest.recycle();
        }
    }
}
