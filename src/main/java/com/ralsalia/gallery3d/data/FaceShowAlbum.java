/*
 * Presents the images picked by the picture grouping manager as one MediaStore-backed album titled
 * from a string resource. getMediaItems pages through external images, limits the ids to a filter
 * built from the manager's group ids, and wraps each row as a cached or new burst media object.
 * getItemCount scans all rows of media type 1 in the files table, hands ungrouped ones to the
 * manager, and counts those grouped with type 3 minus some excluded files. getVersion bumps the
 * data version and drops the cached count when the grouping listener is marked dirty or the media
 * watcher reports a change.
 */
package com.ralsalia.gallery3d.data;

import android.util.Log;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorWindowAllocationException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.GalleryApp;
import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.picturegrouping.PictureGroupManager;
import com.ralsalia.gallery3d.drm.AlbumPolicy;
import com.ralsalia.gallery3d.util.ComponentInitializer;
import com.ralsalia.gallery3d.util.PathConstants;

import java.util.ArrayList;

public class FaceShowAlbum extends MediaSet {
    private static final String[] COUNT_PROJECTION = {"count(*)"};

    /**
     * -1 means not computed or failed; getItemCount sets it and getVersion resets it.
     */
    private int count;
    /**
     * Replaced on every getMediaItems call and read again by deleteAll.
     */
    private StringBuffer faceIdFilter;
    private final FaceChangeListener listener;
    private final GalleryApp app;
    private final ContentResolver resolver;
    private final int bucketId;
    private String title;
    private final String idSelection;
    private final String sortOrder;
    private final Uri uri;
    /**
     * Not final because a failed query switches it to a narrower projection, which every later
     * query then keeps.
     */
    private String[] projection;
    private final Path itemPath;
    private final MediaChangeNotifier watcher;

    public FaceShowAlbum(final Path path, GalleryApp galleryApp) {
        super(path, nextVersionNumber());
        this.count = -1;
        this.faceIdFilter = new StringBuffer();
        this.listener = new FaceChangeListener();
        this.app = galleryApp;
        this.resolver = this.app.getContentResolver();
        this.bucketId = PathConstants.SELFIES_BUCKET_ID;
        this.title = this.app.getResources().getString(R.string.selfies);
        this.idSelection = "_id in ";
        this.sortOrder = "datetaken DESC, _id DESC";
        this.uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        this.projection = BurstMediaObject.getDefaultProjection();
        this.itemPath = BurstMediaObject.DEFAULT_PATH;
        this.watcher = new MediaChangeNotifier(this, this.uri, galleryApp);
        // After registration, grouping changes mark this album dirty through FaceChangeListener.
        PictureGroupManager.getInstance().addListener(this.listener);
    }

    @Override
    public Uri getBaseUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("bucketId", String.valueOf(this.bucketId)).build();
    }

    @Override
    public ArrayList<MediaItem> getMediaItems(int start, int count) {
        DataManager dataManager = this.app.getDataManager();
        // The limit parameter carries start and count joined by a comma, e.g. start 20 and count
        // 10 give "20,10".
        Uri pageUri = this.uri.buildUpon().appendQueryParameter("limit", start + "," + count).build();
        ArrayList<MediaItem> arrayList = new ArrayList<>();
        ComponentInitializer.init();
        Cursor cursor;
        try {
            // Rebuilding the filter for each page picks up grouping changes made since the last
            // call; the selection is "_id in " followed by the filter text.
            this.faceIdFilter = ComponentInitializer.buildFilter(PictureGroupManager.getInstance().getGroupIds(this.app.getContext(), 0));
            cursor = this.resolver.query(pageUri, this.projection, this.idSelection + this.faceIdFilter.toString(), (String[]) null, this.sortOrder);
        } catch (SQLiteException sQLiteException) {
            sQLiteException.printStackTrace();
            // Retry with a projection without the extra columns
            if (GalleryAppImpl.isTestMode) {
                this.projection = BurstMediaObject.TEST_PROJECTION;
            } else {
                this.projection = BurstMediaObject.FALLBACK_PROJECTION;
            }
            cursor = this.resolver.query(pageUri, this.projection, this.idSelection + this.faceIdFilter.toString(), (String[]) null, this.sortOrder);
        } catch (CursorWindowAllocationException cursorWindowAllocationException) {
            cursorWindowAllocationException.printStackTrace();
            cursor = null;
        }
        if (cursor == null) {
            Log.w("FaceShowAlbum", "query fail: " + pageUri);
        } else {
            try {
                while (cursor.moveToNext()) {
                    // The int in column 0 becomes the child segment of itemPath, so the same row
                    // maps to the same path and cached item.
                    MediaItem orCreateItem = getOrCreateItem(this.itemPath.getChild(cursor.getInt(0)), cursor, dataManager, this.app);
                    // Only items of media type 1 are checked against ComponentInitializer's
                    // exclusion; other media types are kept without a check.
                    if (orCreateItem.getMediaType() != 1 || !ComponentInitializer.isExcluded(orCreateItem.getFilePath())) {
                        arrayList.add(orCreateItem);
                    }
                }
                // flags records whether this page had items, although getFlags returns 2 either
                // way.
                this.flags = arrayList.size() > 0 ? 2 : 0;
            } finally {
                cursor.close();
            }
        }
        return arrayList;
    }

    @Override
    public int getFlags() {
        return 2;
    }

    private static MediaItem getOrCreateItem(Path path, Cursor cursor, DataManager dataManager, GalleryApp galleryApp) {
        MediaItem cachedItem;
        // Lookup and creation happen as one step under DataManager.lock, so callers that take the
        // same lock see one object per path. A cached item is refreshed from the current row.
        synchronized (DataManager.lock) {
            CachedItem cachedItem2 = (CachedItem) dataManager.getCachedItem(path);
            if (cachedItem2 == null) {
                cachedItem = new BurstMediaObject(path, galleryApp, cursor);
            } else {
                cachedItem2.updateFrom(cursor);
                cachedItem = cachedItem2;
            }
        }
        return cachedItem;
    }

    @Override
    public int getItemCount() {
        int excluded = 0;
        Uri uri = FILES_URI;
        String[] projection = getProjectionWithExtra();
        // The selection binds media_type to 1, so only rows of that type are scanned.
        String str = "media_type = ?";
        String[] strArr = {String.valueOf(1)};
        Cursor cursor = null;
        try {
            cursor = this.app.getContentResolver().query(uri, projection, str, strArr, null);
            if (cursor != null) {
                int grouped;
                if (cursor.getCount() > 0) {
                    int columnIndex = cursor.getColumnIndex("_id");
                    int columnIndex2 = cursor.getColumnIndex("_data");
                    int columnIndex3 = cursor.getColumnIndex("date_modified");
                    int columnIndex4 = cursor.getColumnIndex("datetaken");
                    int burstIndexColumn;
                    int burstIdColumn;
                    int mediaTypeColumn;
                    // The three burst columns are looked up only in debug mode; otherwise they
                    // stay -1, and the later reads are guarded by the same flag.
                    if (GalleryAppImpl.isDebugMode) {
                        mediaTypeColumn = cursor.getColumnIndex("gapp_media_type");
                        burstIdColumn = cursor.getColumnIndex("gapp_burst_id");
                        burstIndexColumn = cursor.getColumnIndex("gapp_burst_index");
                    } else {
                        burstIndexColumn = -1;
                        burstIdColumn = -1;
                        mediaTypeColumn = -1;
                    }
                    PictureGroupManager instance = PictureGroupManager.getInstance();
                    grouped = 0;
                    while (cursor.moveToNext()) {
                        long j = cursor.getLong(columnIndex);
                        // Group type 3 counts at once. Type 0 means the manager hasn't placed the
                        // image yet, so it is added below and counted if addImage returns 3; other
                        // types add nothing.
                        int groupType = instance.getGroupType(String.valueOf(j));
                        if (groupType == 3) {
                            grouped++;
                        }
                        if (groupType == 0) {
                            // Not grouped yet: hand the image to the grouping manager
                            String string = cursor.getString(columnIndex2);
                            // date_modified is in seconds and is scaled to milliseconds, e.g. 5
                            // becomes 5000; a non-null datetaken replaces it.
                            long j2 = cursor.getLong(columnIndex3) * 1000L;
                            if (!cursor.isNull(columnIndex4)) {
                                j2 = cursor.getLong(columnIndex4);
                            }
                            int result;
                            if (GalleryAppImpl.isDebugMode) {
                                BurstInfo burstInfo = new BurstInfo();
                                burstInfo.setMediaType(cursor.getInt(mediaTypeColumn));
                                burstInfo.setBurstId(cursor.getInt(burstIdColumn));
                                burstInfo.setBurstIndex(cursor.getInt(burstIndexColumn));
                                result = instance.addImage(String.valueOf(j), string, 1, j2, true, false, burstInfo);
                            } else {
                                result = instance.addImage(String.valueOf(j), string, 1, j2, true, false, null);
                            }
                            if (result == 3) {
                                grouped++;
                            }
                        }
                        AlbumPolicy.refresh();
                        if (AlbumPolicy.FACE_MODE == 10) {
                            int columnIndex6 = cursor.getColumnIndex(AlbumPolicy.FACE_COLUMN);
                            // Under FACE_MODE 10 a row is subtracted when its face column is 1 and
                            // its path is excluded, whatever its group type.
                            if (!cursor.isNull(columnIndex6) && cursor.getInt(columnIndex6) == 1
                                    && ComponentInitializer.isExcluded(cursor.getString(columnIndex2))) {
                                excluded++;
                            }
                        }
                    }
                    instance.commit();
                } else {
                    grouped = 0;
                }
                // Example: 8 grouped rows and 2 excluded give 6. An empty cursor gives 0, and a
                // null cursor skips this and returns the previous count.
                this.count = grouped - excluded;
            }
        } catch (Exception e) {
            // Any failure here, including one thrown by the grouping manager, makes the count -1.
            this.count = -1;
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return this.count;
    }

    @Override
    public String getTitle() {
        Resources resources = this.app.getResources();
        this.title = resources.getString(R.string.selfies);
        return this.title;
    }

    @Override
    public long getVersion() {
        // Clearing dirty here means one grouping change produces one version bump, not one on
        // every later poll.
        if (this.listener.dirty || this.watcher.hasChanged()) {
            this.dataVersion = nextVersionNumber();
            this.count = -1;
            this.listener.dirty = false;
        }
        return this.dataVersion;
    }

    @Override
    public int getSupportedOperations() {
        return 1029;
    }

    @Override
    public void deleteAll() {
        // Deletes the rows matched by the filter from the last getMediaItems call, so what is
        // deleted follows that page query and not the current grouping.
        this.resolver.delete(this.uri, this.idSelection + this.faceIdFilter.toString(), (String[]) null);
    }

    /**
     * Calling getVersion straight away applies the version bump and count reset at once instead of
     * waiting for the next poll.
     */
    public class FaceChangeListener implements PictureGroupManager.GroupingListener {
        public boolean dirty = false;

        @Override
        public void onGroupingChanged() {
            this.dirty = true;
            FaceShowAlbum.this.getVersion();
        }
    }
}
