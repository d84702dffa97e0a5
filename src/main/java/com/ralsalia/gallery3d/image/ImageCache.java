package com.ralsalia.gallery3d.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.ralsalia.gallery3d.app.GalleryApp;

/**
 * The thumbnail caches: mini drawables (in memory) and thumbnails (in memory and on disk), by
 * key. The application holds the one instance.
 */
public interface ImageCache {
    static ImageCache getInstance(Context context) {
        return ((GalleryApp) context.getApplicationContext()).getImageCache();
    }

    BitmapDrawable getMiniDrawable(String key);

    Bitmap getThumbnail(String key);

    void putMini(String key, BitmapDrawable drawable);

    void putThumbnail(String key, BitmapDrawable drawable);

    /** Drops the mini entry and the thumbnail entry. */
    void invalidate(String miniKey, String thumbnailKey);

    /** Writes out whatever is not yet on disk. */
    void flush();

    /** Empties both caches, on disk too. */
    void clear();

    /** Flushes and lets go of the disk cache. */
    void close();

    /** Empties the memory caches. */
    void release();
}
