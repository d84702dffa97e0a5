package com.ralsalia.gallery3d.data;

import android.util.Log;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.GalleryApp;
import com.ralsalia.gallery3d.picturegrouping.PictureGroupManager;
import com.ralsalia.gallery3d.util.ComponentInitializer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * The media tree: makes the object of a path on first use and hands the same one back while it
 * lives. Paths start with their source: "/local/..." for the device's media, "/filter/delete/{set}"
 * for a set seen through a MergedAlbum.
 *
 * Local paths: /local/all, /local/image, /local/video (album lists), /local/select/all (the album
 * list that also holds the moments set), /local/collapsed, /local/collapsed_image,
 * /local/collapsed_video (the collapsed albums), /local/image|video/BUCKET and
 * /local/LIST/BUCKET (bucket albums), /local/moments, /local/moments/image, /local/moments/video,
 * /local/typed/image|video|all, /local/faceshow, /local/slowmotion, /local/burst, /local/private
 * and the items /local/image/item/ID and /local/video/item/ID.
 */
public class DataManager {
    /** Held while media objects are looked up or made; re-entrant, as every Java monitor. */
    public static final Object LOCK = new Object();
    public static final Object lock = LOCK;

    /** Newest first. */
    public static final Comparator<MediaItem> DEFAULT_COMPARATOR = new Comparator<MediaItem>() {
        @Override
        public int compare(MediaItem a, MediaItem b) {
            return Long.compare(b.getDateInMs(), a.getDateInMs());
        }
    };

    public interface ChangeObserver {
        void onChange();
    }

    protected final GalleryApp app;
    private final HashMap<String, MediaSource> sources = new HashMap<String, MediaSource>();
    private final WeakHashMap<ChangeObserver, Object> observers =
            new WeakHashMap<ChangeObserver, Object>();
    private String returnPath;
    /** Whether the album lists were last opened to pick content for another app. */
    public boolean getContentMode = false;

    public DataManager(GalleryApp app) {
        this.app = app;
    }

    /**
     * Sets up the sources. The tree starts empty: objects that an earlier tree (of an earlier
     * application instance) bound to paths are dropped.
     */
    public synchronized void initialize() {
        if (sources.isEmpty()) {
            Path.clearObjects();
            addSource(new LocalSource());
            addSource(new FilterSource());
        }
    }

    private void addSource(MediaSource source) {
        sources.put(source.getName(), source);
    }

    public MediaObject getMediaObject(Path path) {
        synchronized (LOCK) {
            MediaObject object = path.getObject();
            if (object != null) {
                return object;
            }
            MediaSource source;
            synchronized (this) {
                source = sources.get(path.getPrefix());
            }
            if (source == null) {
                Log.w("DataManager", "cannot find media source for path: " + path);
                return null;
            }
            try {
                object = source.createMediaObject(path);
            } catch (RuntimeException e) {
                Log.e("DataManager", "cannot create media object: " + path, e);
            }
            if (object == null) {
                Log.w("DataManager", "cannot create media object: " + path);
            }
            return object;
        }
    }

    public MediaObject getMediaObject(String path) {
        return getMediaObject(Path.fromString(path));
    }

    public MediaSet getMediaSet(Path path) {
        return (MediaSet) getMediaObject(path);
    }

    public MediaSet getMediaSet(String path) {
        return (MediaSet) getMediaObject(path);
    }

    /** The object already made for a path, or null; nothing is made. */
    public MediaObject getCachedItem(Path path) {
        return path.getObject();
    }

    /**
     * The path of a special set: 16 slow-motion videos, 32 the photos of the moments, 64 selfies,
     * 2048 the private album, 4096 burst shots.
     */
    public String getTopSetPath(int typeBits) {
        switch (typeBits) {
            case 16:
                return "/local/slowmotion";
            case 32:
                return "/local/moments/image";
            case 64:
                return "/local/faceshow";
            case 2048:
                return "/local/private";
            case 4096:
                return "/local/burst";
            default:
                throw new IllegalArgumentException(String.valueOf(typeBits));
        }
    }

    public void addListener(ChangeObserver observer) {
        synchronized (observers) {
            observers.put(observer, null);
        }
    }

    /** Tells every observer that the media tree changed. */
    public void notifyChanges() {
        ArrayList<ChangeObserver> list;
        synchronized (observers) {
            list = new ArrayList<ChangeObserver>(observers.keySet());
        }
        for (ChangeObserver observer : list) {
            observer.onChange();
        }
    }

    /** A folder got new files (copied or moved there). */
    public void notifyPathUpdated(String folderPath) {
        notifyChanges();
    }

    /** A new file was written: it is added to the device's media, then the tree is told. */
    public void addNewItem(String filePath) {
        if (filePath == null) {
            return;
        }
        MediaScannerConnection.scanFile(app.getContext(), new String[]{filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        notifyChanges();
                    }
                });
    }

    /**
     * The folder an album picker or a new-album screen last returned: the destination of a copy
     * or move.
     */
    public void setReturnPath(String path) {
        returnPath = path;
    }

    public String getReturnPath() {
        return returnPath;
    }

    /** The sets and items under /local. */
    private class LocalSource extends MediaSource {
        LocalSource() {
            super("local");
        }

        @Override
        public MediaObject createMediaObject(Path path) {
            String[] s = path.split();
            if (s.length == 2) {
                switch (s[1]) {
                    case "all":
                    case "image":
                    case "video":
                        return new LocalAlbumSet(path, app);
                    case "collapsed":
                    case "collapsed_image":
                    case "collapsed_video":
                        return new LocalAlbumSet(path, app, false, true);
                    case "moments":
                        return new LocalMediaAlbum(path, app);
                    case "faceshow":
                        return new FaceShowAlbum(path, app);
                    case "slowmotion":
                        return new GroupAlbum(path, LocalMediaAlbum.TYPE_VIDEO,
                                PictureGroupManager.TYPE_SLOW_MOTION, app);
                    case "burst":
                        return new GroupAlbum(path, LocalMediaAlbum.TYPE_IMAGE,
                                PictureGroupManager.TYPE_BURST, app);
                    case "private":
                        return new PrivateAlbum(path, app);
                    default:
                        return null;
                }
            }
            if (s.length == 3 && "select".equals(s[1]) && "all".equals(s[2])) {
                return new LocalAlbumSet(path, app, true);
            }
            if (s.length == 3 && "moments".equals(s[1])) {
                return new LocalMediaAlbum(path, "image".equals(s[2])
                        ? LocalMediaAlbum.TYPE_IMAGE : LocalMediaAlbum.TYPE_VIDEO, app);
            }
            if (path == LocalMomentsAlbum.IMAGE_PATH || path == LocalMomentsAlbum.VIDEO_PATH) {
                return new LocalMomentsAlbum(path, app, path == LocalMomentsAlbum.IMAGE_PATH);
            }
            if (path == LocalMomentsAlbum.ALL_PATH) {
                return new MergeAlbum(path, DEFAULT_COMPARATOR, new MediaSet[]{
                        getMediaSet(LocalMomentsAlbum.IMAGE_PATH),
                        getMediaSet(LocalMomentsAlbum.VIDEO_PATH)}, 0);
            }
            if (s.length == 4 && "item".equals(s[2])) {
                return loadItem(path, "image".equals(s[1]), Long.parseLong(s[3]));
            }
            String last = s[s.length - 1];
            if (s.length >= 3 && last.matches("-?\\d+")) {
                int bucketId = Integer.parseInt(last);
                int type = MediaObject.getTypeFromString(s[1]);
                if (type == MediaObject.MEDIA_TYPE_ALL) {
                    return new MergeAlbum(path, DEFAULT_COMPARATOR, new MediaSet[]{
                            getMediaSet(Path.fromString("/local/image").getChild(bucketId)),
                            getMediaSet(Path.fromString("/local/video").getChild(bucketId))},
                            bucketId);
                }
                return new LocalBucketAlbum(path, app, bucketId,
                        type == MediaObject.MEDIA_TYPE_IMAGE, null);
            }
            return null;
        }

        private MediaItem loadItem(Path path, boolean isImage, long id) {
            Uri uri = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = app.getContentResolver().query(uri, LocalMediaAlbum.itemProjection(),
                    "_id=?", new String[]{String.valueOf(id)}, null);
            if (cursor == null) {
                return null;
            }
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                return isImage ? new BurstMediaObject(path, app, cursor)
                        : new LocalVideo(path, app, cursor);
            } finally {
                cursor.close();
            }
        }
    }

    /** /filter/delete/{SET}: the set with the items being deleted hidden. */
    private class FilterSource extends MediaSource {
        FilterSource() {
            super("filter");
        }

        @Override
        public MediaObject createMediaObject(Path path) {
            String[] s = path.split();
            if (s.length == 3 && "delete".equals(s[1])) {
                MediaSet source = getMediaSet(s[2]);
                return source == null ? null : new MergedAlbum(path, source);
            }
            return null;
        }
    }

    /** The items PictureGroupManager files under one group type. */
    private static class GroupAlbum extends LocalMediaAlbum {
        private final int groupType;

        GroupAlbum(Path path, int type, int groupType, GalleryApp app) {
            super(path, type, app);
            this.groupType = groupType;
            PictureGroupManager.getInstance().addListener(
                    new PictureGroupManager.GroupingListener() {
                        @Override
                        public void onGroupingChanged() {
                            notifyListeners();
                        }
                    });
        }

        @Override
        protected String getSelection() {
            return super.getSelection() + " AND _id in " + ComponentInitializer.buildFilter(
                    PictureGroupManager.getInstance().getGroupIds(app.getContext(), groupType));
        }

        @Override
        public String getTitle() {
            return app.getResources().getString(groupType == PictureGroupManager.TYPE_BURST
                    ? R.string.burst_shots : R.string.slow_motion);
        }
    }

    /** The items the device keeps private (vendor column is_private = 1). */
    private static class PrivateAlbum extends LocalMediaAlbum {
        PrivateAlbum(Path path, GalleryApp app) {
            super(path, app);
        }

        @Override
        protected String getSelection() {
            return super.getSelection() + " AND is_private = 1";
        }

        @Override
        protected String[] getItemProjection() {
            return LocalMediaAlbum.privateItemProjection();
        }

        @Override
        public String getTitle() {
            return app.getResources().getString(R.string.private_album);
        }
    }
}
