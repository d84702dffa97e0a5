package com.ralsalia.gallery3d.picturegrouping;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.data.BurstInfo;
import com.ralsalia.gallery3d.util.PathConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sorts media into groups by what they are. Group types: 0 not seen yet, 1 seen and in no group,
 * 2 burst, 3 selfie, 4 panorama, 5 video, 6 slow-motion video. A burst is a group of its own (its
 * frames share a group key); the other types are groups of their kind. Listeners hear when a
 * commit brings new results.
 */
public class PictureGroupManager {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_BURST = 2;
    public static final int TYPE_SELFIE = 3;
    public static final int TYPE_PANORAMA = 4;
    public static final int TYPE_VIDEO = 5;
    public static final int TYPE_SLOW_MOTION = 6;

    /** A photo at least this many times wider (or taller) than it is high is a panorama. */
    private static final float PANORAMA_RATIO = 2.0f;
    /** A video captured at more frames per second than this is slow motion. */
    private static final float NORMAL_FRAME_RATE = 30f;
    private static final String GROUP_PREFIX = "local";

    private static PictureGroupManager instance;

    private final HashMap<String, Entry> entries = new HashMap<String, Entry>();
    private final CopyOnWriteArrayList<GroupingListener> listeners =
            new CopyOnWriteArrayList<GroupingListener>();
    private boolean pending = false;

    private static class Entry {
        final int type;
        final String groupKey;

        Entry(int type, String groupKey) {
            this.type = type;
            this.groupKey = groupKey;
        }
    }

    /**
     * Hears that a commit brought new grouping results.
     */
    public interface GroupingListener {
        default void onGroupingChanged() {
        }
    }

    private final GalleryAppImpl app;

    private PictureGroupManager(GalleryAppImpl app) {
        this.app = app;
    }

    /** The manager of the running application's media. */
    public static synchronized PictureGroupManager getInstance() {
        GalleryAppImpl app = GalleryAppImpl.getInstance();
        if (instance == null || instance.app != app) {
            instance = new PictureGroupManager(app);
        }
        return instance;
    }

    public void addListener(GroupingListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(GroupingListener listener) {
        listeners.remove(listener);
    }

    /**
     * Files one media item and returns its group type. An item already filed keeps its type.
     * mediaType is MediaStore's (1 image, 3 video); with readFile the file itself is examined
     * (image size and folder, video frame rate), else only the type and the burst columns decide.
     * With notify the listeners hear at once, else at the next commit.
     */
    public int addImage(String id, String path, int mediaType, long timeMs, boolean readFile,
                        boolean notify, BurstInfo burstInfo) {
        Entry entry;
        synchronized (this) {
            entry = entries.get(id);
        }
        if (entry == null) {
            entry = classify(path, mediaType, readFile, burstInfo);
            synchronized (this) {
                entries.put(id, entry);
                if (entry.type != TYPE_SINGLE) {
                    pending = true;
                }
            }
            if (notify) {
                commit();
            }
        }
        return entry.type;
    }

    public int queryGroup(String id, String path, int mediaType, long timeMs, boolean readFile,
                          boolean notify, Object burstInfo) {
        return addImage(id, path, mediaType, timeMs, readFile, notify, (BurstInfo) burstInfo);
    }

    private Entry classify(String path, int mediaType, boolean readFile, BurstInfo burstInfo) {
        if (mediaType == 3) {
            if (readFile && path != null && isSlowMotion(path)) {
                return new Entry(TYPE_SLOW_MOTION, null);
            }
            return new Entry(TYPE_VIDEO, null);
        }
        if (burstInfo != null && burstInfo.getBurstId() > 0) {
            return new Entry(TYPE_BURST, "burst_" + burstInfo.getBurstId());
        }
        if (readFile && path != null) {
            File folder = new File(path).getParentFile();
            if (folder != null && folder.getPath().toLowerCase(Locale.ROOT).hashCode()
                    == PathConstants.SELFIES_BUCKET_ID) {
                return new Entry(TYPE_SELFIE, null);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int longSide = Math.max(options.outWidth, options.outHeight);
            int shortSide = Math.min(options.outWidth, options.outHeight);
            if (shortSide > 0 && longSide >= PANORAMA_RATIO * shortSide) {
                return new Entry(TYPE_PANORAMA, null);
            }
        }
        return new Entry(TYPE_SINGLE, null);
    }

    private static boolean isSlowMotion(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String fps = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
            return fps != null && Float.parseFloat(fps) > NORMAL_FRAME_RATE;
        } catch (RuntimeException e) {
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing was held
            }
        }
    }

    /**
     * Tells the listeners once about the items filed since the last commit into some group.
     */
    public void commit() {
        synchronized (this) {
            if (!pending) {
                return;
            }
            pending = false;
        }
        for (GroupingListener listener : listeners) {
            listener.onGroupingChanged();
        }
    }

    /**
     * The group type of an item id, 0 for an id not filed yet (and for a path prefix, which names
     * no group).
     */
    public synchronized int getGroupType(String id) {
        Entry entry = entries.get(id);
        return entry == null ? TYPE_UNKNOWN : entry.type;
    }

    /** The key of the burst an item id belongs to, or null. */
    public synchronized String getGroupKey(String id) {
        Entry entry = entries.get(id);
        return entry == null ? null : entry.groupKey;
    }

    /** The path prefix under which the items of a group key live, or null for no such group. */
    public synchronized String getGroupPrefix(String groupKey) {
        for (Entry entry : entries.values()) {
            if (groupKey != null && groupKey.equals(entry.groupKey)) {
                return GROUP_PREFIX;
            }
        }
        return null;
    }

    /**
     * The badge a picture's thumbnail shows: its group type, or 0 for none.
     */
    public int getCoverType(String picId) {
        int type = getGroupType(picId);
        return type == TYPE_SINGLE ? TYPE_UNKNOWN : type;
    }

    /**
     * The ids of the items filed under a group type; 0 asks for the selfies, the face album's
     * group.
     */
    public synchronized List<String> getGroupIds(Context context, int type) {
        int wanted = type == TYPE_UNKNOWN ? TYPE_SELFIE : type;
        List<String> ids = new ArrayList<String>();
        for (java.util.Map.Entry<String, Entry> e : entries.entrySet()) {
            if (e.getValue().type == wanted) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }
}
