/*
 * Builds a media item from a MediaStore row and keeps it current. The constructor reads the row
 * through loadFromCursor, then looks up the favourite flag in the "Favourites" preferences by file
 * path, which is why the path must be loaded first. A missing or null column keeps the value
 * already held, so a narrow projection leaves earlier fields as they were. The DRM type is
 * computed once on demand; prepareItem and cacheItem align it with the CacheService, and
 * getCacheState reports whether that has happened.
 */
package com.ralsalia.gallery3d.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralsalia.drm.DrmManager;
import com.ralsalia.drm.wrapper.DrmHelper;
import com.ralsalia.gallery3d.app.GalleryApp;
import com.ralsalia.gallery3d.cache.CacheService;
import com.ralsalia.gallery3d.drm.AlbumPolicy;

/**
 * An item read from a MediaStore row. Columns are looked up by name, so any projection that holds
 * _id and _data will do; updateFrom takes a newer row and changes the version when a value
 * changed. The item's DRM type is kept in the CacheService once cacheItem has stored it.
 */
public abstract class CachedItem extends MediaItem {
    /**
     * Preference file whose boolean keys are String.valueOf(filePath); an item with a null path
     * uses the key "null".
     */
    private static final String FAVOURITES = "Favourites";

    protected final GalleryApp app;
    public long id;
    public long groupKey;
    public String filePath;
    public String displayName;
    public String mimeType;
    public long fileSize;
    public long dateModifiedInSec;
    public long dateTakenInMs;
    public int width;
    public int height;
    public int rotation;
    public double latitude;
    public double longitude;
    public int bucketId;
    public int privateState;
    public boolean favourite;
    /**
     * -1 means not computed yet; getDrmMethod fills it on first call.
     */
    private int drmType = -1;
    /**
     * Set only by cacheItem or prepareItem; drives getCacheState.
     */
    private boolean drmCached = false;

    public CachedItem(Path path, GalleryApp app, Cursor cursor) {
        super(path, nextVersionNumber());
        this.app = app;
        loadFromCursor(cursor);
        favourite = favourites(app).getBoolean(String.valueOf(filePath), false);
    }

    private static SharedPreferences favourites(GalleryApp app) {
        return app.getContext().getSharedPreferences(FAVOURITES, Context.MODE_PRIVATE);
    }

    private static int column(Cursor cursor, String name) {
        return cursor.getColumnIndex(name);
    }

    /**
     * Index -1 (column not in the projection) or a null value returns the fallback; e.g. without
     * "is_private" privateState stays 0 on a first load.
     */
    private static long getLong(Cursor cursor, String name, long fallback) {
        int index = column(cursor, name);
        return index < 0 || cursor.isNull(index) ? fallback : cursor.getLong(index);
    }

    private static String getString(Cursor cursor, String name, String fallback) {
        int index = column(cursor, name);
        return index < 0 || cursor.isNull(index) ? fallback : cursor.getString(index);
    }

    /**
     * Unlike the other readers, a missing or null column gives 0 rather than the held value.
     */
    private static double getDouble(Cursor cursor, String name) {
        int index = column(cursor, name);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getDouble(index);
    }

    /**
     * Reads the row's values; returns true when one of them differs from what the item held.
     */
    protected boolean loadFromCursor(Cursor cursor) {
        // Joins the compared fields into one string; id, displayName, mimeType and mMediaType are
        // left out, so a change in those alone does not count. E.g. rotation going from 0 to 90
        // turns "|0|" into "|90|" and the method returns true.
        String oldKey = filePath + '|' + fileSize + '|' + dateModifiedInSec + '|' + dateTakenInMs
                + '|' + width + '|' + height + '|' + rotation + '|' + privateState + '|' + bucketId
                + '|' + latitude + '|' + longitude;
        id = getLong(cursor, MediaStore.MediaColumns._ID, id);
        // The group key always follows the id.
        groupKey = id;
        mMediaType = (int) getLong(cursor, MediaStore.Files.FileColumns.MEDIA_TYPE, mMediaType);
        filePath = getString(cursor, MediaStore.MediaColumns.DATA, filePath);
        displayName = getString(cursor, MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        mimeType = getString(cursor, MediaStore.MediaColumns.MIME_TYPE, mimeType);
        fileSize = getLong(cursor, MediaStore.MediaColumns.SIZE, fileSize);
        dateModifiedInSec = getLong(cursor, MediaStore.MediaColumns.DATE_MODIFIED, dateModifiedInSec);
        dateTakenInMs = getLong(cursor, MediaStore.Images.ImageColumns.DATE_TAKEN, dateTakenInMs);
        width = (int) getLong(cursor, "width", width);
        height = (int) getLong(cursor, "height", height);
        rotation = (int) getLong(cursor, MediaStore.Images.ImageColumns.ORIENTATION, rotation);
        latitude = getDouble(cursor, MediaStore.Images.ImageColumns.LATITUDE);
        longitude = getDouble(cursor, MediaStore.Images.ImageColumns.LONGITUDE);
        bucketId = (int) getLong(cursor, MediaStore.Images.ImageColumns.BUCKET_ID, bucketId);
        privateState = (int) getLong(cursor, "is_private", privateState);
        // Without a display name, the part of the path after the last slash is used:
        // "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path with no slash is used whole.
        if (displayName == null && filePath != null) {
            displayName = filePath.substring(filePath.lastIndexOf('/') + 1);
        }
        return !oldKey.equals(filePath + '|' + fileSize + '|' + dateModifiedInSec + '|'
                + dateTakenInMs + '|' + width + '|' + height + '|' + rotation + '|' + privateState
                + '|' + bucketId + '|' + latitude + '|' + longitude);
    }

    /**
     * Takes the values of a newer row of the same item.
     */
    public void updateFrom(Cursor cursor) {
        if (loadFromCursor(cursor)) {
            // An unchanged row keeps the version, so holders of the item see no change.
            dataVersion = nextVersionNumber();
        }
    }

    /** The base content Uri of this kind of item; the item's Uri is it plus the id. */
    protected abstract Uri getBaseContentUri();

    @Override
    public Uri getUri() {
        // E.g. id 42 appends "/42" to the base Uri.
        return getBaseContentUri().buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public long getSize() {
        return fileSize;
    }

    @Override
    public long getDateModified() {
        return dateModifiedInSec;
    }

    /** The time taken in milliseconds, or the modification time when none was recorded. */
    @Override
    public long getDateInMs() {
        // A zero time taken falls back to the modification time: 1000 seconds becomes 1,000,000
        // ms.
        return dateTakenInMs != 0 ? dateTakenInMs : dateModifiedInSec * 1000L;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public String getTitle() {
        return displayName;
    }

    @Override
    public int getPrivateState() {
        return privateState;
    }

    @Override
    public MediaDetails getMediaDetails() {
        MediaDetails details = super.getMediaDetails();
        details.setDetail(MediaDetails.INDEX_PATH, filePath);
        details.setDetail(MediaDetails.INDEX_TITLE, displayName);
        details.setDetail(MediaDetails.INDEX_DATETAKEN, getDateInMs());
        // Converted to milliseconds, the same unit as the time taken.
        details.setDetail(MediaDetails.INDEX_DATEMODIFIED, dateModifiedInSec * 1000L);
        details.setDetail(MediaDetails.INDEX_WIDTH, width);
        details.setDetail(MediaDetails.INDEX_HEIGHT, height);
        details.setDetail(MediaDetails.INDEX_ORIENTATION, rotation);
        details.setDetail(MediaDetails.INDEX_SIZE, fileSize);
        details.setDetail(MediaDetails.INDEX_MIMETYPE, mimeType);
        // A location of exactly (0, 0) is treated as none and not reported.
        if (latitude != 0 || longitude != 0) {
            details.setDetail(MediaDetails.INDEX_LOCATION, new double[]{latitude, longitude});
        }
        return details;
    }

    public void toggleFavourite() {
        favourite = !favourite;
        // Same key as the constructor's lookup; apply writes in the background.
        favourites(app).edit().putBoolean(String.valueOf(filePath), favourite).apply();
    }

    @Override
    public int getDrmMethod() {
        // Computed on the first call only; a null path gives 0 without asking either DRM helper.
        if (drmType < 0) {
            // The device runs one DRM: OMA (mode 10) is asked through DrmManager, TCT through DrmHelper.
            drmType = filePath == null ? 0 : AlbumPolicy.drmType == AlbumPolicy.TYPE_OMA
                    ? DrmManager.getInstance(app.getContext()).getDrmMethod(filePath)
                    : DrmHelper.getDrmType(filePath);
        }
        return drmType;
    }

    @Override
    public int getDrmState() {
        // Any DRM method above 0 counts as protected.
        return getDrmMethod() > 0 ? 1 : 0;
    }

    @Override
    public boolean isDrmRightsValid() {
        // Asked anew on each call; the result is not kept.
        return new DrmHelper(app.getContext()).isRightValid(filePath);
    }

    @Override
    public int getCacheState() {
        // 0 once the DRM type is stored in or taken from the CacheService, 1 before.
        return drmCached ? 0 : 1;
    }

    /**
     * Stores the item's DRM type in the CacheService.
     */
    public static void cacheItem(MediaItem item) {
        // Items of other classes are left alone.
        if (item instanceof CachedItem) {
            CachedItem cached = (CachedItem) item;
            CacheService service = cached.app.getCacheService();
            // Keyed by the id as a string, the key prepareItem reads back; getDrmMethod computes
            // the type first if needed.
            service.putFile(String.valueOf(cached.id), cached.mMediaType, cached.getDrmMethod());
            cached.drmCached = true;
        }
    }

    /**
     * Takes the item's DRM type from the CacheService, or stores it there when it is not yet kept.
     */
    public static void prepareItem(MediaItem item) {
        if (item instanceof CachedItem) {
            CachedItem cached = (CachedItem) item;
            int stored = cached.app.getCacheService().getDrmType(String.valueOf(cached.id));
            // A negative value means the service holds nothing for this id, so the type is
            // computed and stored; otherwise the stored one is used without asking the DRM
            // helpers.
            if (stored < 0) {
                cacheItem(cached);
            } else {
                cached.drmType = stored;
                cached.drmCached = true;
            }
        }
    }
}
