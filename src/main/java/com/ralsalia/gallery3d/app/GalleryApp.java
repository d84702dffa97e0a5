/*
 * Lists the shared services that data and image code reaches through the application object: data
 * manager, thread pool, caches, cache service, and the context, resources, content resolver and
 * main looper.
 */
package com.ralsalia.gallery3d.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import com.ralsalia.gallery3d.cache.CacheService;
import com.ralsalia.gallery3d.data.DataManager;
import com.ralsalia.gallery3d.data.DownloadCache;
import com.ralsalia.gallery3d.image.ImageCache;
import com.ralsalia.gallery3d.util.ThreadPool;

/**
 * The application-wide services that the data and image layers reach through the application
 * object.
 */
public interface GalleryApp {
    DataManager getDataManager();

    ThreadPool getThreadPool();

    ImageCache getImageCache();

    DownloadCache getDownloadCache();

    CacheService getCacheService();

    Context getContext();

    Resources getResources();

    ContentResolver getContentResolver();

    Looper getMainLooper();
}
