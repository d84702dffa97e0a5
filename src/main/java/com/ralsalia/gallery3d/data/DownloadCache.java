package com.ralsalia.gallery3d.data;

import com.ralsalia.gallery3d.app.GalleryApp;

import java.io.File;

/**
 * The folder for downloaded media and the most bytes it may hold.
 */
public class DownloadCache {
    private final GalleryApp app;
    private final File root;
    private final long capacity;

    public DownloadCache(GalleryApp app, File root, long capacity) {
        this.app = app;
        this.root = root;
        this.capacity = capacity;
    }
}
