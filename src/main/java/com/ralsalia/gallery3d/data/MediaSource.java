/*
 * Base for a named provider of media objects. Subclasses build objects for paths through
 * createMediaObject, and fillItems turns a batch of path entries into items for a visitor, reusing
 * objects already attached to their Path. Path resolution returns null and clear does nothing
 * unless overridden.
 */
package com.ralsalia.gallery3d.data;

import android.util.Log;
import android.net.Uri;

import java.util.ArrayList;

public abstract class MediaSource {
    private String name;

    protected MediaSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * 通过路径获得节点.
     */
    public Path resolvePath(Uri data, String type) {
        return null;
    }

    /**
     * 清除存储.
     */
    public void clear() {
    }

    public Path resolveChild(Path p) {
        return null;
    }

    /**
     * 填充潜在对象.
     */
    public void fillItems(ArrayList<PathEntry> entryList, MediaSet.ItemVisitor visitor) {
        final int size = entryList.size();
        for (int i = 0; i < size; i++) {
            PathEntry entry = entryList.get(i);

            MediaObject item;

            // The lookup and the creation happen under one DataManager lock, so two threads cannot
            // create separate objects for the same path. A creation failure is logged and that
            // entry is skipped.
            synchronized (DataManager.lock) {
                item = entry.mPath.getObject();
                if (item == null) {
                    try {
                        item = createMediaObject(entry.mPath);
                    } catch (Throwable t) {
                        Log.e("MediaSource", "cannot create media object: " + entry.mPath, t);
                    }
                }
            }

            if (item != null) {
                // The visitor receives the entry's mId, not its position in entryList, and each
                // object is cast to MediaItem.
                visitor.visit(entry.mId, (MediaItem) item);
            }
        }

    }

    /**
     * 创建潜在对象.
     */
    public abstract MediaObject createMediaObject(Path p);

    public static class PathEntry {
        public Path mPath;
        public int mId;

        public PathEntry(Path path, int id) {
            mPath = path;
            mId = id;
        }
    }
}
