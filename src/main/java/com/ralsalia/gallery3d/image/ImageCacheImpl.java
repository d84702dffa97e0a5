/*
 * Each memory cache is an LruCache weighed in bitmap bytes, with a capacity of an eighth of the
 * maximum heap, capped at Integer.MAX_VALUE and at least 1. A put goes into memory and is written
 * to disk at once. A get tries memory first and falls back to decoding the disk file, without
 * putting the decoded bitmap back into memory. Disk files sit under the app cache folder and are
 * named from the key, so the same key always maps to the same file.
 */
package com.ralsalia.gallery3d.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Memory caches sized from the heap (an eighth for mini drawables, an eighth for thumbnails) and
 * a disk cache of thumbnails as JPEG files in the cache folder "thumbnails". Thumbnails are
 * written to disk when they are put.
 */
public class ImageCacheImpl implements ImageCache {
    private static final String DISK_FOLDER = "thumbnails";

    private final LruCache<String, BitmapDrawable> miniCache;
    private final LruCache<String, BitmapDrawable> thumbnailCache;
    private final File diskFolder;

    public ImageCacheImpl(Context context) {
        // For example, a 256 MB maximum heap gives 32 MB per cache, so the two caches together may
        // hold a quarter of the heap.
        int memory = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        miniCache = newCache(memory);
        thumbnailCache = newCache(memory);
        diskFolder = new File(context.getCacheDir(), DISK_FOLDER);
    }

    private static LruCache<String, BitmapDrawable> newCache(int bytes) {
        return new LruCache<String, BitmapDrawable>(Math.max(bytes, 1)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                // A missing or recycled bitmap holds no pixels but is weighed as 1 byte, so every
                // entry still counts against the capacity.
                return bitmap == null || bitmap.isRecycled() ? 1 : bitmap.getByteCount();
            }
        };
    }

    private File diskFile(String key) {
        // Example: the key "abc" has hashCode 96354, which is 0x17862, so its file is
        // "17862_3.jpg"; the length tells apart keys that share a hash.
        return new File(diskFolder, Integer.toHexString(key.hashCode()) + "_" + key.length()
                + ".jpg");
    }

    @Override
    public BitmapDrawable getMiniDrawable(String key) {
        return key == null ? null : miniCache.get(key);
    }

    @Override
    public Bitmap getThumbnail(String key) {
        if (key == null) {
            return null;
        }
        BitmapDrawable drawable = thumbnailCache.get(key);
        // A recycled bitmap in memory cannot be drawn, so it counts as a miss and the disk copy is
        // decoded instead; each disk hit decodes a new bitmap.
        if (drawable != null && drawable.getBitmap() != null
                && !drawable.getBitmap().isRecycled()) {
            return drawable.getBitmap();
        }
        File file = diskFile(key);
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    @Override
    public void putMini(String key, BitmapDrawable drawable) {
        if (key != null && drawable != null) {
            miniCache.put(key, drawable);
        }
    }

    @Override
    public void putThumbnail(String key, BitmapDrawable drawable) {
        // A drawable without a bitmap has nothing to compress, so it is not cached at all, not
        // even in memory.
        if (key == null || drawable == null || drawable.getBitmap() == null) {
            return;
        }
        thumbnailCache.put(key, drawable);
        File file = diskFile(key);
        // If the folder cannot be created, the thumbnail stays in memory only and is lost once
        // evicted.
        if (!diskFolder.isDirectory() && !diskFolder.mkdirs()) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG at quality 90 keeps no transparency, so a thumbnail read back from disk is
            // opaque.
            drawable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // If the file cannot be opened or closed, it is deleted so that a later get does not
            // decode a partial JPEG.
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public void invalidate(String miniKey, String thumbnailKey) {
        if (miniKey != null) {
            miniCache.remove(miniKey);
        }
        if (thumbnailKey != null) {
            thumbnailCache.remove(thumbnailKey);
            // The disk file goes too; otherwise getThumbnail would fall back to the stale copy on
            // disk.
            diskFile(thumbnailKey).delete();
        }
    }

    @Override
    public void flush() {
        // Thumbnails are written when they are put; nothing waits.
    }

    @Override
    public void clear() {
        release();
        // listFiles gives null when the folder does not exist yet, for example before the first
        // thumbnail is put.
        File[] files = diskFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Override
    public void close() {
        flush();
    }

    @Override
    public void release() {
        miniCache.evictAll();
        thumbnailCache.evictAll();
    }
}
