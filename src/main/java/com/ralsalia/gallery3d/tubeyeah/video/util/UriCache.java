package com.ralsalia.gallery3d.tubeyeah.video.util;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stream Uris already resolved, by video page URL, for the life of the process.
 */
public class UriCache {

    private final Map<String, Uri> cache = new HashMap<>();

    private static class InstanceHolder {
        private static final UriCache INSTANCE = new UriCache();
    }

    public static UriCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Map<String, Uri> getCache() {
        return cache;
    }
}
