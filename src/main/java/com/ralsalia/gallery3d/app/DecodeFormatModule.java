/*
 * Sizes Glide's memory cache and bitmap pool so that each gets the larger of Glide's own computed
 * size and a fixed share of the app's heap limit. It also keeps Glide's memory category at NORMAL.
 */
package com.ralsalia.gallery3d.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.GlideModule;

public class DecodeFormatModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        final long maxMemory = Runtime.getRuntime().maxMemory();

        MemorySizeCalculator calculator = new MemorySizeCalculator(context);
        // The cache floor is 10% of maxMemory, so a 256 MB heap limit gives about 25.6 MB, and the
        // calculator's value is used only when it is larger.
        int memoryCacheSize = Math.max(calculator.getMemoryCacheSize(), (int) (maxMemory * 0.1f));
        builder.setMemoryCache(new LruResourceCache(memoryCacheSize));

        // The pool floor is twice the cache floor, 20% of maxMemory, about 51.2 MB for a 256 MB
        // limit.
        int bitmapPoolSize = Math.max(calculator.getBitmapPoolSize(), (int) (maxMemory * 0.2f));
        builder.setBitmapPool(new LruBitmapPool(bitmapPoolSize));
    }

    @Override
    public void registerComponents(Context context, Glide memoryBuilder) {
        memoryBuilder.setMemoryCategory(MemoryCategory.NORMAL);
    }
}
