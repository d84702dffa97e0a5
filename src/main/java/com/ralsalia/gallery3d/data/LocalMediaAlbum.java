package com.ralsalia.gallery3d.data;

import android.util.Log;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.GalleryApp;

import java.util.ArrayList;

/**
 * The local media of one kind, newest first: type 0 images, 1 videos, 2 both. Its items come from
 * MediaStore page by page; its version changes when the media of its kind change.
 */
public class LocalMediaAlbum extends MediaSet {
    /** A ChangeListener under the name the moments screens use. */
    public interface MediaSetListener extends ChangeListener {
    }

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_ALL = 2;

    static final String SORT_ORDER = "datetaken DESC, _id DESC";
    private static final String[] COUNT_PROJECTION = {"count(*)"};
    /** The image columns (read by name) and the media type and duration. */
    private static final String[] ITEM_PROJECTION = BurstMediaObject.concat(BurstMediaObject.FALLBACK_PROJECTION,
            MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Video.VideoColumns.DURATION);

    protected final GalleryApp app;
    private final int type;
    private final MediaChangeNotifier watcher;
    private int cachedCount = -1;

    public LocalMediaAlbum(Path path, int type, GalleryApp app) {
        super(path, nextVersionNumber());
        this.app = app;
        this.type = type;
        Uri[] uris;
        if (type == TYPE_IMAGE) {
            uris = new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI};
        } else if (type == TYPE_VIDEO) {
            uris = new Uri[]{MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
        } else {
            uris = new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
        }
        watcher = new MediaChangeNotifier(this, uris, app);
    }

    public LocalMediaAlbum(Path path, GalleryApp app) {
        this(path, TYPE_ALL, app);
    }

    public int getType() {
        return type;
    }

    /** The SQL selection of this set's rows. */
    protected String getSelection() {
        return BucketLoader.mediaTypeSelection(type == TYPE_IMAGE ? MEDIA_TYPE_IMAGE
                : type == TYPE_VIDEO ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_ALL);
    }

    /** The arguments of getSelection. */
    protected String[] getSelectionArgs() {
        return null;
    }

    protected String[] getItemProjection() {
        return ITEM_PROJECTION;
    }

    /** The columns an item is read from. */
    static String[] itemProjection() {
        return ITEM_PROJECTION.clone();
    }

    /** The item columns and the vendor column is_private. */
    static String[] privateItemProjection() {
        return BurstMediaObject.concat(ITEM_PROJECTION, "is_private");
    }

    @Override
    public String getTitle() {
        int resId = type == TYPE_IMAGE ? R.string.all_photos
                : type == TYPE_VIDEO ? R.string.all_videos : R.string.moments;
        return app.getResources().getString(resId);
    }

    @Override
    public synchronized long getVersion() {
        if (watcher.hasChanged()) {
            dataVersion = nextVersionNumber();
            cachedCount = -1;
        }
        return dataVersion;
    }

    @Override
    public synchronized int getItemCount() {
        if (cachedCount < 0) {
            Cursor cursor = app.getContentResolver().query(FILES_URI, COUNT_PROJECTION,
                    getSelection(), getSelectionArgs(), null);
            if (cursor == null) {
                Log.w("LocalMediaAlbum", "query fail");
                return 0;
            }
            try {
                cachedCount = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        }
        return cachedCount;
    }

    @Override
    public ArrayList<MediaItem> getMediaItems(int start, int count) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        if (count <= 0) {
            return list;
        }
        Uri uri = FILES_URI.buildUpon().appendQueryParameter("limit", start + "," + count).build();
        Cursor cursor = app.getContentResolver().query(uri, getItemProjection(), getSelection(),
                getSelectionArgs(), SORT_ORDER);
        if (cursor == null) {
            Log.w("LocalMediaAlbum", "query fail: " + uri);
            return list;
        }
        try {
            DataManager dataManager = app.getDataManager();
            while (cursor.moveToNext()) {
                list.add(loadOrUpdateItem(cursor, dataManager, app));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The item of the cursor's row: the one already made for its path, updated from the row, or a
     * new one (an image for media_type 1, else a video). Only the item's path is locked, because
     * album lists read items while they hold their own monitor.
     */
    static MediaItem loadOrUpdateItem(Cursor cursor, DataManager dataManager, GalleryApp app) {
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
        int typeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
        boolean isImage = typeIndex < 0 || cursor.getInt(typeIndex) == 1;
        Path path = (isImage ? BurstMediaObject.ROOT : LocalVideo.ROOT).getChild(id);
        synchronized (path) {
            CachedItem item = (CachedItem) dataManager.getCachedItem(path);
            if (item == null) {
                item = isImage ? new BurstMediaObject(path, app, cursor)
                        : new LocalVideo(path, app, cursor);
            } else {
                item.updateFrom(cursor);
            }
            return item;
        }
    }
}
